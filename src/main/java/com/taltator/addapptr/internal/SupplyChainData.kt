/*
 * Holds a domain and account identifier as two immutable strings.
 */
package com.taltator.addapptr.internal

class SupplyChainData(
  val domain: String,
  val accountId: String
)
