package com.gitlab.norvanor.utils

import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.constants.version
import com.intellij.openapi.application.ApplicationInfo
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

var systemInfoStr: String? = null

fun generateOkHttpClientBuilder(): OkHttpClient.Builder {
    return try {
        // Create a trust manager that does not validate certificate chains
        val builder: OkHttpClient.Builder = if (CockpitConfiguration.getInstance().state.trustAllSsl) {
            val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                    // Do nothing, this method is called when we receive a certificate from the client and we must determine if it is trusted
                }

                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    // Do nothing, this method is called when we receive a certificate from the server and we must determine if it is trusted
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> {
                    return arrayOf()
                }
            })
            val unsafeHostnameVerifier: HostnameVerifier = object : HostnameVerifier {
                override fun verify(hostname: String, session: SSLSession): Boolean {
                    return true
                }
            }

            // Install the all-trusting trust manager
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, trustAllCerts, SecureRandom())

            // Create an ssl socket factory with our all-trusting manager
            val sslSocketFactory = sslContext.socketFactory
            OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory, trustAllCerts[0] as X509TrustManager)
                .hostnameVerifier(unsafeHostnameVerifier)
        } else {
            OkHttpClient.Builder()
        }
        builder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val originalRequest = chain.request()
                val modifiedRequest = originalRequest.newBuilder()
                    .header("User-Agent", getSystemInfo())
                    .build()
                return chain.proceed(modifiedRequest)
            }
        })
        builder
    } catch (e: Exception) {
        throw RuntimeException(e)
    }
}

fun getSystemInfo(): String {
    if (systemInfoStr == null) {
        val osName = System.getProperty("os.name") ?: "Unknown OS"
        val osArch = System.getProperty("os.arch") ?: "Unknown Arch"
        val jetBrainsVersion = ApplicationInfo.getInstance().fullVersion
        val applicationName = ApplicationInfo.getInstance().fullApplicationName

        systemInfoStr = "coderider/$version $applicationName/$jetBrainsVersion (${osName}; ${osArch})"
    }
    return systemInfoStr!!
}
