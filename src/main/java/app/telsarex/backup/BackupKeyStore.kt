/*
 * Stores five untyped slots whose meaning depends on the caller, and each method casts them to the
 * types it needs, so an instance must be filled the way its methods expect or a cast fails. In
 * backup mode it keeps an RSA-3072 OAEP key pair in the Android key store, exports the public half
 * as PEM, decrypts wrapped 32-byte keys from a JSON descriptor and maps archive ids to cache
 * files. In review mode it holds one pending ReviewRecord and its dialog: reset answers it with an
 * error, while approveReview answers it with a random hex proof and remembers that proof in a map.
 * Other methods read the same slots as a channel with a batch deque, as builder properties or as
 * providers.
 */
package app.telsarex.backup

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.view.Display
import android.view.Surface
import android.view.WindowManager
import app.backup.ReviewRecord
import com.eldezo.noko.MainActivity
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.LinkedHashMap
import java.util.concurrent.Executor
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import kotlinx.coroutines.channels.Channel
import m4.kc
import m4.pc
import m4.yc
import org.json.JSONObject

class BackupKeyStore() : z5.h, n3.b_2 {
  @JvmField
  var first: Any? = null

  @JvmField
  var second: Any? = null

  @JvmField
  var third: Any? = null

  @JvmField
  var fourth: Any? = null

  @JvmField
  var fifth: Any? = null

  /**
   * Mode 3 sets up the owner review state on the main thread; any other mode
   * sets up the backup key cache directory and the Android key store.
   */
  constructor(activity: MainActivity, mode: Int) : this() {
    // Mode 3 leaves third and fourth null until a review is pending. Any other value, such as 0,
    // takes the key store branch, where fourth becomes the KeyStore that the key methods cast.
    when (mode) {
      3 -> {
        first = activity
        second = Handler(Looper.getMainLooper())
        fifth = LinkedHashMap<Any?, Any?>()
        // Only debuggable builds publish the instance as TEST_CHANNEL, so in other builds it stays
        // null.
        if (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
          TEST_CHANNEL = this
        }
      }
      else -> {
        first = activity
        second = LinkedHashMap<Any?, Any?>()
        val cacheDir = File(activity.noBackupFilesDir, "backup-key-cache-v2")
        cacheDir.mkdirs()
        third = cacheDir
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        // An AndroidKeyStore instance must be loaded before it can be queried; without this,
        // containsAlias and getKey throw KeyStoreException.
        keyStore.load(null)
        fourth = keyStore
        fifth = SecureRandom()
      }
    }
  }

  /**
   * The callback shares slot second with the Handler and the map, so setting it replaces whatever
   * the constructor stored there.
   */
  override fun setCallback(callback: z5.g_2) {
    second = callback
  }

  override fun onCancel() {
    second = null
  }

  /**
   * The key is created first if absent, so the first call may generate it. The result is the DER
   * SubjectPublicKeyInfo as one unwrapped Base64 line between PEM markers, which parsePublicKey
   * reads back.
   */
  fun getPublicKeyPem(): String {
    ensureRecipientKey()
    val certificate = (fourth as KeyStore).getCertificate(RECIPIENT_KEY_ALIAS)
    val encoded = certificate.publicKey.encoded
    return "-----BEGIN PUBLIC KEY-----\n${
      Base64.encodeToString(
        encoded,
        Base64.NO_WRAP
      )
    }\n-----END PUBLIC KEY-----\n"
  }

  /**
   * The pending review is detached and its dialog dismissed before the error is sent. Clearing the
   * map also drops every proof issued so far. With no pending review, no error is sent.
   */
  fun reset() {
    val params = third as ReviewRecord?
    third = null
    val reviewDialog = fourth as AlertDialog?
    reviewDialog?.dismiss()
    fourth = null
    (fifth as LinkedHashMap<*, *>).clear()
    params?.result?.error("STAFF_REVIEW_CANCELLED", "Owner review cancelled", null)
  }

  /**
   * Called by the connected computer through TEST_CHANNEL: approves the pending review with
   * [requestId] before its deadline, keeping a fresh proof bound to it and answering the stored
   * result with that proof.
   */
  fun approveReview(requestId: String): Boolean {
    // Returns false when no review is pending, when the id differs or when the deadline has
    // passed. The deadline must be on the elapsedRealtime clock, which counts milliseconds since
    // boot, including sleep.
    val review = third as ReviewRecord?
    if (review == null || review.id != requestId || SystemClock.elapsedRealtime() >= review.deadline) return false
    // The 24 random bytes are joined with no separator, each byte formatted by HexEncoder.
    val bytes = ByteArray(24)
    SecureRandom().nextBytes(bytes)
    val proof = bytes.joinToString("", transform = HexEncoder())
    @Suppress("UNCHECKED_CAST")
    (fifth as LinkedHashMap<Any?, Any?>)[proof] = review
    // Clearing third before answering means a second call with the same id returns false.
    third = null
    (fourth as AlertDialog?)?.dismiss()
    fourth = null
    review.result.success(proof)
    return true
  }

  fun wrappedFileFor(descriptor: JSONObject): File {
    val cacheDir = third as File
    val archiveId = descriptor.getString("archiveId")
    // Only 1 to 100 letters, digits, underscores or hyphens pass, so the name cannot contain a dot
    // or a slash. For example, "abc" gives cacheDir/abc.wrapped, while "../x" throws
    // IllegalArgumentException.
    require(ARCHIVE_ID.matcher(archiveId).matches())
    return File(cacheDir, "$archiveId.wrapped")
  }

  fun hasPendingItem(bd: e0.o_2): Boolean {
    @Suppress("UNCHECKED_CAST")
    val channel = fourth as Channel<Any?>
    // trySend never suspends; it returns false when the channel is full or already closed.
    return channel.trySend(bd).isSuccess
  }

  /**
   * Closes the channel with [e] and hands everything still queued to the
   * callback in [first].
   */
  fun closeAndFlush(e: Throwable) {
    @Suppress("UNCHECKED_CAST")
    val batch = fifth as ArrayDeque<Any?>
    @Suppress("UNCHECKED_CAST")
    val channel = fourth as Channel<Any?>
    // close returns true only for the call that closes the channel, so the flush runs once and
    // later calls do nothing.
    if (channel.close(e)) {
      var result = channel.tryReceive()
      while (result.isSuccess) {
        batch.addLast(result.getOrThrow())
        result = channel.tryReceive()
      }
      if (batch.isNotEmpty()) {
        @Suppress("UNCHECKED_CAST")
        (first as (List<Any?>) -> Unit)(batch.toList())
        batch.clear()
      }
    }
  }

  fun decryptWrappedKey(wrappedKeyBase64: String): ByteArray {
    ensureRecipientKey()
    // This literal equals RECIPIENT_KEY_ALIAS. The cipher parameters match the generated key, OAEP
    // with SHA-1 and MGF1 SHA-1. Input that is not URL-safe Base64, or that was encrypted under
    // another key or digest, makes decode or doFinal throw.
    val privateKey = (fourth as KeyStore).getKey("noko.backup.recipient.v2", null)
    val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
    cipher.init(
      Cipher.DECRYPT_MODE,
      privateKey,
      OAEPParameterSpec(
        "SHA-1",
        "MGF1",
        MGF1ParameterSpec.SHA1,
        PSource.PSpecified.DEFAULT
      )
    )
    return cipher.doFinal(Base64.decode(wrappedKeyBase64, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
  }

  fun ensureRecipientKey() {
    // The pair is generated only when the alias is absent. Generating through the AndroidKeyStore
    // provider stores it under the alias, so later calls return here.
    if ((fourth as KeyStore).containsAlias(RECIPIENT_KEY_ALIAS)) return
    val spec = KeyGenParameterSpec.Builder(
      RECIPIENT_KEY_ALIAS,
      KeyProperties.PURPOSE_DECRYPT
    )
      .setKeySize(3072)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
      .setDigests(KeyProperties.DIGEST_SHA1)
      .setUserAuthenticationRequired(false)
      .build()
    val generator = KeyPairGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_RSA,
      "AndroidKeyStore"
    )
    generator.initialize(spec)
    generator.generateKeyPair()
  }

  fun getDisplay(): Display {
    val activity = first as Activity
    // From API 30 the activity's own display is used; it can be null when the activity is not
    // attached to a window, so the code falls back to the window manager's default display.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val display = activity.display
      if (display != null) {
        return display
      }
    }
    @Suppress("DEPRECATION")
    return (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
  }

  /**
   * The rotation maps to an orientation, for example ROTATION_90 to LANDSCAPE_LEFT. Any other
   * value falls back to PORTRAIT_UP.
   */
  fun getOrientation(): y5.g_2 = when (getDisplay().rotation) {
    Surface.ROTATION_0 -> y5.g_2.PORTRAIT_UP
    Surface.ROTATION_90 -> y5.g_2.LANDSCAPE_LEFT
    Surface.ROTATION_180 -> y5.g_2.PORTRAIT_DOWN
    Surface.ROTATION_270 -> y5.g_2.LANDSCAPE_RIGHT
    else -> y5.g_2.PORTRAIT_UP
  }

  override fun get(): Any {
    // Each slot's get() is called in order, first to fifth, and a result of the wrong type throws
    // ClassCastException before anything is constructed.
    val scopeFactory = (first as k6.a_2).get() as Executor
    val ioScopeFactory = (second as k6.a_2).get() as m3.e_2
    val processScopeFactory = (third as a4.c_2).get() as a4.c_2
    val processStore = (fourth as k6.a_2).get() as r3.c_2
    val coordinatorFactory = (fifth as k6.a_2).get() as s3.c_2
    return p3.a_2(
      scopeFactory,
      ioScopeFactory,
      processScopeFactory,
      processStore,
      coordinatorFactory
    )
  }

  fun build(): n0.l_2 {
    // Every null slot appends its name with a leading space. For example, if third and fifth are
    // null, the message is "Missing required properties: mirrorMode dynamicRange".
    var missingProperties = ""
    if (first == null) {
      missingProperties += " surface"
    }
    if (second == null) {
      missingProperties += " sharedSurfaces"
    }
    if (third == null) {
      missingProperties += " mirrorMode"
    }
    if (fourth == null) {
      missingProperties += " surfaceGroupId"
    }
    if (fifth == null) {
      missingProperties += " dynamicRange"
    }
    if (missingProperties.isNotEmpty()) {
      throw IllegalStateException("Missing required properties:$missingProperties")
    }
    @Suppress("UNCHECKED_CAST")
    return n0.l_2(
      first as n0.w0_2, second as List<n0.w0_2>,
      third as Int, fourth as Int, fifth as h0.c0_2
    )
  }

  fun createSession(session: m1_2, streamToSurfaceMap: Map<*, *>, outputToSurfaceMap: Map<*, *>): v0_2 {
    val sessionOwner = first as d0.o_2
    val config = second as a0.j_2
    val templateType = config.i
    val processor = third as e0.g0_2
    val quirks = fifth as a0.r1_2
    val cameraInfo = fourth as j1_2
    val cameraConfig = cameraInfo.a.d(config.a)
    val supported = a0.s_2.c(cameraConfig)
    return v0_2(
      session,
      sessionOwner,
      templateType,
      streamToSurfaceMap,
      outputToSurfaceMap,
      processor,
      quirks,
      supported
    )
  }

  /**
   * Links the output edge of [entry] to both inputs once its surface is ready.
   */
  fun connectOutputEdge(
    primaryInput: n0.e0_2,
    secondaryInput: n0.e0_2,
    primaryEdge: x0.k_2,
    secondaryEdge: x0.k_2,
    entry: Map.Entry<*, *>,
  ) {
    val outputEdge = entry.value as x0.k_2
    m4.k1_2.a("DualSurfaceProcessorNode", "     -> outputEdge = $outputEdge")
    // Both infos take the same fields from the key's a and b halves, and each edge's input is
    // passed only when that edge's c is true; otherwise null is passed.
    val primaryInfo = h0.i_2(
      primaryEdge.g.a,
      (entry.key as y0.a_2).a.d,
      if (primaryEdge.c) primaryInput else null,
      (entry.key as y0.a_2).a.f,
      (entry.key as y0.a_2).a.g
    )
    val secondaryInfo = h0.i_2(
      secondaryEdge.g.a,
      (entry.key as y0.a_2).b.d,
      if (secondaryEdge.c) secondaryInput else null,
      (entry.key as y0.a_2).b.f,
      (entry.key as y0.a_2).b.g
    )
    val format = (entry.key as y0.a_2).a.c
    kc.a()
    outputEdge.a()
    // The check runs before the flag is set, so a second link of the same output edge fails here.
    yc.f("Consumer can only be linked once.", !outputEdge.j)
    outputEdge.j = true
    val settableSurface = outputEdge.l
    val future = s0.f_2.f(
      settableSurface.c(),
      x0.h(outputEdge, settableSurface, format, primaryInfo, secondaryInfo),
      pc.d()
    )
    val callback = o5.b0_2(this, outputEdge, 15, false)
    future.a(pc.d(), s0.e_2(0, future, callback))
  }

  companion object {
    private const val RECIPIENT_KEY_ALIAS = "noko.backup.recipient.v2"
    private val ARCHIVE_ID = Pattern.compile("[A-Za-z0-9_-]{1,100}")

    /**
     * Set only by the mode-3 constructor in debuggable builds; each such instance replaces the
     * previous one.
     */
    @JvmField
    var TEST_CHANNEL: BackupKeyStore? = null

    /**
     * Receives items from the channel in [fourth], gathers them into the batch in
     * [fifth] and hands each batch to the consumer in [second]; on failure the
     * channel is closed and the rest flushed.
     */
    @JvmStatic
    suspend fun processBatches(owner: BackupKeyStore): Nothing {
      @Suppress("UNCHECKED_CAST")
      val channel = owner.fourth as Channel<Any?>
      @Suppress("UNCHECKED_CAST")
      val batch = owner.fifth as ArrayDeque<Any?>
      try {
        while (true) {
          // receive suspends until at least one item arrives, so the outer loop never spins on an
          // empty channel.
          batch.addLast(channel.receive())
          while (batch.isNotEmpty()) {
            var result = channel.tryReceive()
            while (result.isSuccess) {
              batch.addLast(result.getOrThrow())
              result = channel.tryReceive()
            }
            // If the consumer takes some items, the inner loop drains the channel again and
            // retries; if it takes none, control returns to the suspending receive.
            val sizeBefore = batch.size
            (owner.second as e0.t_2).f(batch)
            // Nothing was taken from the batch: wait for more items.
            if (batch.size == sizeBefore) break
          }
        }
      } catch (e: Throwable) {
        // Any Throwable, cancellation included, closes the channel and hands queued items to first
        // before being rethrown to the caller.
        owner.closeAndFlush(e)
        throw e
      }
    }

    @JvmStatic
    fun parsePublicKey(keyPem: String): PublicKey {
      // Removes every -----…----- marker and all whitespace, leaving the Base64 of the DER key, so
      // output from getPublicKeyPem parses back.
      val encoded = keyPem
        .replace("-----[^-]+-----|\\s".toRegex(), "")
      val der = Base64.decode(encoded, Base64.DEFAULT)
      return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
    }

    @JvmStatic
    fun encryptOaep(keyPem: String, digest: String, payload: ByteArray): ByteArray {
      val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
      cipher.init(
        Cipher.ENCRYPT_MODE,
        parsePublicKey(keyPem),
        OAEPParameterSpec(
          digest,
          "MGF1",
          if (digest == "SHA-256") MGF1ParameterSpec.SHA256 else MGF1ParameterSpec.SHA1,
          PSource.PSpecified.DEFAULT
        )
      )
      return cipher.doFinal(payload)
    }

    @JvmStatic
    fun extractWrappedKey(bytes: ByteArray, parameters: JSONObject): ByteArray {
      val descriptor = JSONObject(String(bytes, Charsets.UTF_8))
      // A missing field throws JSONException, and a mismatch of version, account hash or archive
      // id throws IllegalArgumentException with the given message.
      require(
        descriptor.getInt("version") == 2 &&
          descriptor.getString("accountHash") == parameters.getString("accountHash") &&
          descriptor.getString("archiveId") == parameters.getString("archiveId")
      ) {
        "Backup account verification failed."
      }
      // The key must decode to exactly 32 bytes; for example, 43 unpadded URL-safe characters give
      // 32 bytes.
      return Base64.decode(descriptor.getString("key"), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        .also { require(it.size == 32) }
    }
  }
}
