// Stand-in for two types of an outside library that no reachable registry serves.
package androidx.fragment.app

interface p_2 {
    fun a(x: n1_2)
}

class n1_2
