/*
 * Opens a web link inside the app in a locked-down WebView, or hands it to the system instead. The
 * companion's open() is the entry point: it checks LinkPolicy.openableInApp, sends other http(s)
 * links to the system viewer, and otherwise starts this activity with the URL in EXTRA_URL.
 * onCreate checks the extra again, configures the WebView, and routes every later navigation
 * through LinkPolicy.browserNav, while the title and progress views follow page callbacks. The
 * lifecycle overrides forward resume, pause, back and destroy to the WebView only if the binding
 * was inflated, because onCreate can finish before that happens.
 */
package cn.renvelia.soulmirror.local

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import cn.renvelia.soulmirror.local.databinding.ActivityInAppBrowserBinding

/**
 * 应用内浏览器：用 WebView 打开可在应用内打开的网页(由 LinkPolicy.openableInApp 判定)。
 *
 * 加固:WebView 不开文件/内容访问、不开地理定位、拒绝网页权限请求;不允许自动开新窗口;
 * 第三方 Cookie 禁止;导航交由 LinkPolicy.browserNav 决定加载、拦截或交给系统。
 */
class InAppBrowserActivity : AppCompatActivity() {

  companion object {
    const val EXTRA_URL = "url"

    /**
     * 在应用内打开链接。不可在应用内打开的 http(s) 链接交给系统浏览器;
     * 其余 scheme 一律不处理。
     */
    fun open(ctx: Context, url: String) {
      // The same predicate gates onCreate, so a caller that skips open() and starts the activity
      // directly is still filtered.
      if (!LinkPolicy.openableInApp(url)) {
        // 不可在应用内打开的 http(s) 交给系统;其余空操、不崩
        if (url.startsWith("http://") || url.startsWith("https://")) {
          runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
        return
      }
      runCatching {
        ctx.startActivity(Intent(ctx, InAppBrowserActivity::class.java).putExtra(EXTRA_URL, url))
      }
    }

    /** 应用内 WebView 独立 data 目录后缀(API 28+)。 */
    private const val DATA_DIR_SUFFIX = "web"
  }

  private lateinit var b: ActivityInAppBrowserBinding

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    // 独立 WebView data 目录(须在首个 WebView 创建前调用)。API<28 无法设置,跳过。
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // This is process-wide and must run before any WebView exists; a later call throws, and
      // runCatching swallows that so the second launch of this screen does not crash.
      runCatching { WebView.setDataDirectorySuffix(DATA_DIR_SUFFIX) }
    }
    super.onCreate(savedInstanceState)
    // A missing extra becomes an empty string and goes through the same check as any other URL.
    val url = intent.getStringExtra(EXTRA_URL).orEmpty()
    // Finishing here leaves b uninitialized, which is why every lifecycle override tests
    // ::b.isInitialized.
    if (!LinkPolicy.openableInApp(url)) { finish(); return }
    b = ActivityInAppBrowserBinding.inflate(layoutInflater)
    setContentView(b.root)

    val startHost = Uri.parse(url).host.orEmpty()
    b.browserTitle.text = startHost  // 页面标题到达前先显示起始 host
    b.browserClose.setOnClickListener { finish() }
    b.browserExternal.setOnClickListener {
      // The WebView reports null until a page has started, so the start URL is used then; the link
      // is re-checked so only openable pages go to the external browser.
      val cur = b.browserWeb.url ?: url
      if (LinkPolicy.openableInApp(cur)) {
        runCatching {
          startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(cur)).addCategory(Intent.CATEGORY_BROWSABLE))
        }
      }
    }

    b.browserWeb.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      allowFileAccess = false
      allowContentAccess = false
      allowFileAccessFromFileURLs = false
      allowUniversalAccessFromFileURLs = false
      setGeolocationEnabled(false)
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      javaScriptCanOpenWindowsAutomatically = false
      setSupportMultipleWindows(false)
      useWideViewPort = true
      loadWithOverviewMode = true
      builtInZoomControls = true
      displayZoomControls = false
      safeBrowsingEnabled = true
    }
    CookieManager.getInstance().setAcceptThirdPartyCookies(b.browserWeb, false)

    b.browserWeb.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val target = request.url.toString()
        // The main-frame flag lets the policy treat iframe navigations differently from top-level
        // ones.
        when (LinkPolicy.browserNav(target, mainFrame = request.isForMainFrame)) {
          // Returning false lets the WebView load the URL itself; every other branch returns true,
          // which cancels the navigation.
          LinkPolicy.BrowserNav.LOAD -> return false
          LinkPolicy.BrowserNav.BLOCK -> {
            // intent: 回退地址仅在主框架导航时加载
            val fb = LinkPolicy.intentFallbackUrl(target)
            // The original request is cancelled either way; only a main-frame navigation may
            // replace the page with the fallback.
            if (fb != null && request.isForMainFrame) view.loadUrl(fb)
            return true
          }
          LinkPolicy.BrowserNav.HAND_TO_SYSTEM -> {
            // Without a user gesture the navigation is cancelled and nothing is launched, so
            // scripts cannot open other apps on their own.
            if (request.hasGesture()) {
              try {
                val s = Intent(Intent.ACTION_VIEW, request.url).addCategory(Intent.CATEGORY_BROWSABLE)
                  // 去 component/selector,只按 ACTION_VIEW 交给系统解析,不能指定内部组件
                  .setComponent(null).also { it.selector = null }
                startActivity(s)
              } catch (_: Throwable) {}
            }
            return true
          }
        }
      }

      override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // Titles starting with "http" look like URLs, so they are skipped and the host set earlier
        // stays visible.
        view.title?.takeIf { it.isNotBlank() && !it.startsWith("http") }?.let { b.browserTitle.text = it }
      }
    }

    b.browserWeb.webChromeClient = object : WebChromeClient() {
      override fun onProgressChanged(view: WebView, newProgress: Int) {
        b.browserProgress.progress = newProgress
        // The bar shows only mid-load: 0 and 100 hide it, while 42 shows it.
        b.browserProgress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
      }
      override fun onReceivedTitle(view: WebView, title: String?) {
        title?.takeIf { it.isNotBlank() && !it.startsWith("http") }?.let { b.browserTitle.text = it }
      }
      // 拒绝网页请求相机/麦克风等运行时权限
      override fun onPermissionRequest(request: PermissionRequest) { request.deny() }
      override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        // The second false means the refusal is not remembered, so each request is denied afresh.
        callback?.invoke(origin, false, false)
      }
    }

    // 下载一律当链接处理:http(s) 交系统浏览器,不做应用内下载
    b.browserWeb.setDownloadListener { dl, _, _, _, _ ->
      if (dl.startsWith("http://") || dl.startsWith("https://")) {
        // The file is never saved inside the app; the system viewer decides what to do with it.
        runCatching {
          startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(dl)).addCategory(Intent.CATEGORY_BROWSABLE))
        }
      }
    }

    // loadUrl does not pass through shouldOverrideUrlLoading, so the openableInApp check earlier
    // in onCreate is what gates this first page.
    b.browserWeb.loadUrl(url)
  }

  override fun onResume() {
    super.onResume()
    // resumeTimers restarts JavaScript timers for all WebViews in the process, not just this one.
    if (::b.isInitialized) { b.browserWeb.onResume(); b.browserWeb.resumeTimers() }
  }

  override fun onPause() {
    super.onPause()
    if (::b.isInitialized) b.browserWeb.onPause()
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    // Back steps through the page history first and closes the screen only when there is nothing
    // left to go back to.
    if (::b.isInitialized && b.browserWeb.canGoBack()) b.browserWeb.goBack() else super.onBackPressed()
  }

  override fun onDestroy() {
    // The WebView is destroyed before super.onDestroy.
    if (::b.isInitialized) runCatching { b.browserWeb.destroy() }
    super.onDestroy()
  }
}
