// Stand-in for the Firebase Kotlin entry object (not on the registries here); its extensions live
// beside each product.
package com.google.firebase.ktx

object Firebase
