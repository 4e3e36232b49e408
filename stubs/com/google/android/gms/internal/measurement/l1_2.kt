// Stand-in for a type of an outside library that no reachable registry serves.
package com.google.android.gms.internal.measurement

import android.content.Intent

interface l1_2 {
    fun a(intent: Intent)
}
