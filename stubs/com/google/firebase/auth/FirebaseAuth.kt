// Stand-in for Firebase Auth, a sign-in service, which is not rebuilt.
package com.google.firebase.auth

class FirebaseAuth
