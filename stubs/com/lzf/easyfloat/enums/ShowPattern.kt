// Stand-in for EasyFloat's ShowPattern (com.lzf.easyfloat), which is not served: only the value
// this project uses. ALL_TIME: the window stays on screen in and outside the app.
package com.lzf.easyfloat.enums

enum class ShowPattern { ALL_TIME }
