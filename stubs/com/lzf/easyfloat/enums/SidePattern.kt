// Stand-in for EasyFloat's SidePattern (com.lzf.easyfloat), which is not served: only the value
// this project uses. DEFAULT: a dragged window stays where it is let go.
package com.lzf.easyfloat.enums

enum class SidePattern { DEFAULT }
