/*
 * Produces an app update under root at APP. It signs the build's unsigned APK with a PKCS12 key
 * from target/update, then writes sc-app.json announcing versionCode 2 with that APK. publish
 * lists only the ABIs set by the time it runs, so trustUpdateKey, which sets them and installs the
 * update key's certificate as the app's signature, should come first.
 */
package com.renlalin.fcl

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build
import com.android.apksig.ApkSigner
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSigningInfo
import java.io.File
import java.io.FileInputStream
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * The newer app on the stand-in update server: the build's unsigned APK of version 2, signed here
 * with one of the build's test keys, and the sc-app.json that announces it for every ABI.
 */
object Updates {
    const val APP = "updates.example/movil/app"

    private fun key(name: String): Pair<PrivateKey, X509Certificate> {
        // Paths are relative to the working directory, and the key and certificate both come from
        // the entry with alias sc.
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream("target/update/$name").use { load(it, "changeit".toCharArray()) } }
        return ks.getKey("sc", "changeit".toCharArray()) as PrivateKey to ks.getCertificate("sc") as X509Certificate
    }

    /** A phone's ABIs (Robolectric's device reports none), and the installed app signed with the update key. */
    fun trustUpdateKey(c: Context) {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a", "armeabi-v7a"))
        val info = shadowOf(c.packageManager).getInternalMutablePackageInfo(c.packageName)
        info.signingInfo = SigningInfo().also {
            // The installed app's signature becomes the update key's certificate, so an APK signed
            // by that key matches it.
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(key("update-key.p12").second.encoded)))
        }
    }

    /**
     * keyName lets a test sign with a key other than the one trustUpdateKey installs. A non-null
     * sha256 replaces the real digest in the JSON, so a mismatching checksum can be announced.
     */
    fun publish(root: File, keyName: String = "update-key.p12", sha256: String? = null): File {
        val (key, cert) = key(keyName)
        val apk = File(root, "$APP/SC-Launcher-1.1.0.apk").apply { parentFile.mkdirs() }
        // APK Signature Scheme v2 only, with v1 and v3 turned off.
        ApkSigner.Builder(listOf(ApkSigner.SignerConfig.Builder("sc", key, listOf(cert)).build()))
            .setInputApk(File("target/update/unsigned.apk")).setOutputApk(apk)
            .setMinSdkVersion(26).setV1SigningEnabled(false).setV2SigningEnabled(true).setV3SigningEnabled(false)
            .build().sign()
        val entry = JSONObject().put("url", "https://$APP/${apk.name}")
            .put("sha256", sha256 ?: Packs.hex(apk.readBytes(), "SHA-256")).put("size", apk.length())
        // The same entry object goes under each ABI, so every ABI announces the one APK.
        val apks = JSONObject().apply { Build.SUPPORTED_ABIS.forEach { put(it, entry) } }
        File(root, "$APP/sc-app.json").writeText(
            JSONObject().put("versionCode", 2).put("versionName", "1.1.0").put("notas", "Mejoras.").put("apks", apks).toString()
        )
        return apk
    }
}
