// Stand-in for the JVerification SDK's authorization page config (the registry doesn't serve the SDK).
// It keeps what the stand-in's page shows; setters that only style keep nothing.
package cn.jiguang.verifysdk.api

import android.view.View

class JVerifyUIConfig {
    internal var navReturnImgPath: String? = null
    internal var logBtnText = ""
    internal var logBtnImgPath: String? = null
    internal var privacyState = false
    internal var checkedImgPath: String? = null
    internal var uncheckedImgPath: String? = null
    internal var privacyText = ""
    internal var privacySeparator = ""
    internal var privacyBeans: List<PrivacyBean> = emptyList()
    internal val navControlViews = mutableListOf<Pair<View, JVerifyUIClickCallback>>()
    internal val customViews = mutableListOf<Triple<View, Boolean, JVerifyUIClickCallback?>>()

    internal fun imagePaths() = listOfNotNull(navReturnImgPath, logBtnImgPath, checkedImgPath, uncheckedImgPath)

    class Builder {
        private val config = JVerifyUIConfig()

        fun setNavReturnImgPath(path: String) = apply { config.navReturnImgPath = path }
        fun setLogBtnText(text: String) = apply { config.logBtnText = text }
        fun setLogBtnImgPath(path: String) = apply { config.logBtnImgPath = path }
        fun setPrivacyState(checked: Boolean) = apply { config.privacyState = checked }
        fun setCheckedImgPath(path: String) = apply { config.checkedImgPath = path }
        fun setUncheckedImgPath(path: String) = apply { config.uncheckedImgPath = path }
        fun setPrivacyText(text: String, separator: String) = apply {
            config.privacyText = text
            config.privacySeparator = separator
        }
        // The page shows only the names, joined by the separator from setPrivacyText; each url and
        // each bean's own separator go unused, while the SDK links each name to its url.
        fun setPrivacyNameAndUrlBeanList(beans: List<PrivacyBean>) = apply { config.privacyBeans = beans }
        fun addNavControlView(view: View, callback: JVerifyUIClickCallback) = apply {
            config.navControlViews.add(view to callback)
        }
        fun addCustomView(view: View, finish: Boolean, callback: JVerifyUIClickCallback?) = apply {
            config.customViews.add(Triple(view, finish, callback))
        }

        fun setNavColor(color: Int) = this
        fun setNavText(text: String) = this
        fun setNavTextColor(color: Int) = this
        fun setLogoHidden(hidden: Boolean) = this
        fun setLogoOffsetY(offset: Int) = this
        fun setLogoWidth(width: Int) = this
        fun setLogoHeight(height: Int) = this
        fun setNumberColor(color: Int) = this
        fun setNumberSize(size: Int) = this
        fun setNumFieldOffsetY(offset: Int) = this
        fun setSloganTextColor(color: Int) = this
        fun setSloganTextSize(size: Int) = this
        fun setSloganOffsetY(offset: Int) = this
        fun setLogBtnTextColor(color: Int) = this
        fun setLogBtnTextSize(size: Int) = this
        fun setLogBtnWidth(width: Int) = this
        fun setLogBtnHeight(height: Int) = this
        fun setLogBtnOffsetY(offset: Int) = this
        fun setLogBtnTextBold(bold: Boolean) = this
        fun setPrivacyCheckboxHidden(hidden: Boolean) = this
        fun setPrivacyCheckboxSize(size: Int) = this
        fun setPrivacyTextCenterGravity(center: Boolean) = this
        fun setPrivacyOffsetX(offset: Int) = this
        fun setPrivacyOffsetY(offset: Int) = this
        fun setPrivacyTextSize(size: Int) = this
        fun setAppPrivacyColor(baseColor: Int, nameColor: Int) = this
        fun setPrivacyWithBookTitleMark(mark: Boolean) = this
        fun setStatusBarDarkMode(dark: Boolean) = this
        fun setStatusBarHidden(hidden: Boolean) = this
        fun setVirtualButtonTransparent(transparent: Boolean) = this

        fun build() = config
    }
}
