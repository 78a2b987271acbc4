package com.jalvinor.ui.helper

/** The signed-in user; whoever signs the user in sets mUserID. */
class UserHelper private constructor() {
    var mUserID: String = ""

    companion object {
        val instances = UserHelper()
    }
}
