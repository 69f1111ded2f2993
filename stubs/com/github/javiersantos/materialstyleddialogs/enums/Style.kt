// Stand-in for MaterialStyledDialogs' header styles: only the one the app uses.
package com.github.javiersantos.materialstyleddialogs.enums

enum class Style { HEADER_WITH_TITLE }
