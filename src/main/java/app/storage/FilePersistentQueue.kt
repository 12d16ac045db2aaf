/*
 * Keeps one PersistentStorage cached in memory and mirrors it to a primary and a backup file in
 * app storage. Ordinary devices store AES-GCM encrypted JSON, and tab devices store plain JSON.
 * head loads lazily and caches, poll rereads, and flush writes both files after checking what was
 * written. A write that keeps failing is parked Base64-encoded in the default preferences and used
 * by the next read. After every file load, a separate preference group overrides mileage,
 * confirmation ids, last coordinate and info bits.
 */
package app.storage

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import androidx.preference.PreferenceManager
import app.config.TabDevice
import app.config2.PersistentConfig
import app.core.Base64Codec
import app.core.FileUtils
import app.core.PrefsUtils
import app.model2.CoordinateModel
import app.model2.LogMode
import app.model2.TransportMode
import app.serialization.LogModeAdapter
import app.serialization.TransportModeAdapter
import app.util.logDebug
import app.util.logError
import app.util.logNothing
import app.util.logVerbose
import app.util.logWarning
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.security.SecureRandom
import java.util.Arrays
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.withLock

internal class FilePersistentQueue(
    private val context: Context
) : PersistentQueue
{
    private val instanceId: Int = instanceCounter.getAndIncrement()

    companion object
    {
        private val instanceCounter = AtomicInteger()
    }

    // The in-memory copy handed out by head and peek. Null means nothing is cached, so head loads
    // and flush writes nothing.
    private var storage: PersistentStorage? = null

    // The two mode adapters make TransportMode and LogMode round-trip as strings. decryptStorage,
    // parsePlain and both save paths share this instance, so the stored format depends on it.
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(TransportMode::class.java, TransportModeAdapter())
        .registerTypeAdapter(LogMode::class.java, LogModeAdapter())
        .create()

    private fun loadSharedPrefs(data: PersistentStorage)
    {
        val sp = context.getSharedPreferences("data_external", Context.MODE_PRIVATE)

        // The mileage key gates the whole group. When it is present, these values override
        // whatever the file held.
        if (sp.contains("ps_mileage")) {
            // Doubles are kept as raw long bits; an absent key reads as bits 0, which is 0.0.
            val mileage = Double.fromBits(sp.getLong("ps_mileage", 0))

            // Comma-separated decimal ids. Blanks are dropped so an empty string gives an empty
            // array; a non-numeric entry throws.
            val confirmMessages = sp.getString("ps_confirm", "")!!
                .split(",")
                .filter { it.isNotBlank() }
                .map { it.toLong(10) }
                .toTypedArray()

            val lat = Double.fromBits(sp.getLong("ps_last_lat", 0))

            val lon = Double.fromBits(sp.getLong("ps_last_lon", 0))

            data.getData().setMileage(mileage)
            data.getData().setDoiMessagesToConfirm(confirmMessages)
            data.getData().setLastSentCoordinate(CoordinateModel(lat, lon))
            // The info bits read as 0 when only the mileage key is present.
            data.getData().setInfoBits(sp.getInt("ps_info_bits", 0))

            logVerbose("Loaded from Shared Pref")
        }
    }

    // A 32-byte array gives AES-256. A key of any length other than 16, 24 or 32 bytes is rejected
    // when the cipher is initialized.
    private fun aesKey(key: ByteArray): SecretKey
    {
        return SecretKeySpec(key, "AES")
    }

    // flush writes this value into the authentication before every save.
    private fun androidId(): String?
    {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    private fun createDefault(): PersistentStorage
    {
        // deviceId 0 keeps this default from being flushed until a real id is set.
        return PersistentStorage(
            PersistentConfig(),
            PersistentData(0.0, -1),
            PersistentAuthentication(0, "", null, null, null)
        )
    }

    private fun fileFor(context: Context, backup: Boolean): File
    {
        // Both files live in the app's private files directory. The backup is written only after
        // the primary has been written.
        return if(backup) File(context.filesDir, "crypto_b.aes")
        else File(context.filesDir, "crypto.aes")
    }

    private fun readStorage(context: Context, backup: Boolean, fileOnly: Boolean): PersistentStorage?
    {
        val data = readBytes(context, backup, fileOnly)
        // A missing or empty backup yields a default, which is also cached here. A missing or empty
        // primary fails like one that does not parse, so that the backup file is tried.
        if(data == null || data.isEmpty())
        {
            // A write's read-back (fileOnly) that finds nothing fails instead; the cached settings stay.
            if (fileOnly || !backup) return null
            this.storage = createDefault()
            return this.storage!!
        }
        val storage = try
        {
            if(TabDevice.isTabDevice())
            {
                // Tab devices store unencrypted, so try plain text first
                try
                {
                    parsePlain(data)
                }
                catch(ex: Exception)
                {
                    logError("Error reading tab unencrypted storage attempting read encrypted", ex)
                    decryptStorage(data)
                }
            }
            else decryptStorage(data)
        }
        catch(ex: Exception)
        {
            // Both device branches end here when decryption throws, so plain JSON is always the
            // last attempt. A null from this block makes load try the backup file or the default.
            logError("Error reading encrypted file attempting to read unencrypted file", ex, true)
            try
            {
                parsePlain(data)
            }
            catch(eex: Exception)
            {
                logError("Error reading text file", eex, true)
                null
            }
        }
        val id = if (storage?.getAuthentication() != null && !TabDevice.isTabDevice()) storage.getAuthentication().getAndroidId() == androidId()
                 else null
        return storage
    }

    private fun decryptStorage(data: ByteArray): PersistentStorage?
    {
        val key = ByteArray(32)
        val iv = ByteArray(12)

        // Layout is key (32 bytes) | IV (12 bytes) | cipher text. Input shorter than 44 bytes
        // makes this size negative and throws, which sends the caller to its plain-text fallback.
        // For example, 100 bytes leave 56 bytes of cipher text, of which the last 16 are the GCM
        // tag, so 40 bytes of JSON.
        val encrypted = ByteArray(data.size - 32 - iv.size)
        System.arraycopy(data, 0, key, 0, 32)
        System.arraycopy(data, 32, iv, 0, iv.size)
        System.arraycopy(data, 32 + iv.size, encrypted, 0, encrypted.size)

        val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // With a 128-bit tag, doFinal throws on any altered or non-encrypted input instead of
        // returning garbage.
        cipher.init(Cipher.DECRYPT_MODE, aesKey(key), GCMParameterSpec(128, iv))

        val dec: ByteArray = cipher.doFinal(encrypted)
        val decStr = String(dec, Charsets.UTF_8)
        return gson.fromJson(decStr, PersistentStorage::class.java)
    }

    @SuppressLint("ApplySharedPref")
    private fun parsePlain(data: ByteArray): PersistentStorage?
    {
        // UTF-8 decoding replaces invalid byte sequences instead of throwing, so only Gson can
        // reject the input here.
        val decStr = String(data, Charsets.UTF_8)
        return gson.fromJson(decStr, PersistentStorage::class.java)
    }

    // Serializes loads and saves, so a flush cannot interleave its write and read-back with a load
    // of the same files.
    private val lock = ReentrantLock()

    private fun load(normalLoad: Boolean): PersistentStorage
    {
        lock.withLock {
            // head passes true and gets the cache when one exists. poll passes false to force a
            // reread. load does not store its result in the cache, except that a missing backup
            // file makes readStorage cache a default.
            if (normalLoad)
            {
                val current = storage
                if (current != null) return current
            }
            // The primary file is tried first. The backup is tried only when the primary is
            // missing, empty or unreadable.
            var currentStorage = readStorage(context, false, false)
            if (currentStorage == null)
            {
                currentStorage = readStorage(context, true, false)
            }
            if (currentStorage == null)
            {
                logWarning("Unable to read persistent storage => falling back to default config")
                currentStorage = createDefault()
            }

            // Applied after the file load, so preference values win.
            loadSharedPrefs(currentStorage)

            return currentStorage
        }
    }

    private fun readBytes(context: Context, backup: Boolean, fileOnly: Boolean): ByteArray?
    {
        // With fileOnly, the preference fallback is skipped so the file itself is read back after
        // a write.
        if(!fileOnly)
        {
            // A fallback copy left by a failed write takes precedence and is consumed
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // The fallback string is removed before it is decoded, so it is used for at most one
            // read, even if it then fails to parse.
            if(sp.contains("backup-storage"))
            {
                val backup = sp.getString("backup-storage", null)
                sp.edit().remove("backup-storage").apply()

                if (backup != null && backup.isNotEmpty())
                {
                    // The decoded fallback is returned for whichever file was asked for, so a
                    // primary read consumes it before the backup file is looked at.
                    return Base64Codec.decode(backup)
                }
            }
        }

        val file = fileFor(context, backup)
        // A missing file gives null, which readStorage treats like an empty one.
        if (!file.exists()) return null
        // Up to 10 reads, 250 ms apart, so a locked file can block the caller for about 2.5
        // seconds.
        for (i in 0..9)
        {
            try
            {
                // Returns on the first successful read. After ten failures the loop ends and null
                // is returned as if the file were missing.
                return FileUtils.read(file)
            }
            catch (ex: Exception)
            {
                Thread.sleep(250)
                continue
            }
        }
        return null
    }

    private fun saveEncrypted()
    {
        // With nothing cached there is nothing to save.
        val storage = storage ?: return
        val random = SecureRandom()
        // A fresh key and IV on every save, so a key/IV pair is never reused.
        val iv = random.generateSeed(12)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val key = ByteArray(32)
        random.nextBytes(key)

        val gcmParams = GCMParameterSpec(128, iv)
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), gcmParams)

        val js = gson.toJson(storage)
        val dec: ByteArray = js.toByteArray(Charsets.UTF_8)
        val enc: ByteArray = cipher.doFinal(dec)

        // Layout: key (32 bytes) | IV (12 bytes) | cipher text
        val mine = key + iv + enc

        // Round-trip check before anything touches disk; the backup file is written only after the
        // primary reads back and parses.
        val read1 = decryptStorage(mine)
        val saved = if (read1 == null)
        {
            logWarning("Unable to read parsed data -> not saving")
            false
        }
        else
        {
            writeFile(mine, false)
            // Rereads the primary from disk, bypassing the preference fallback, to confirm what
            // actually landed there.
            val read2 = readStorage(context, false, true)
            if (read2 == null)
            {
                logWarning("Unable to read and parse stored file => not saving backup")
                false
            }
            else
            {
                writeFile(mine, true)
                true
            }
        }
    }

    private fun saveUnencrypted()
    {
        // Both files get the same plain JSON. The only check is the byte comparison inside
        // writeFile.
        val js = gson.toJson(storage)
        val dec: ByteArray = js.toByteArray(Charsets.UTF_8)
        writeFile(dec, false)
        writeFile(dec, true)
    }

    private fun writeFile(data: ByteArray, backup: Boolean)
    {
        val file = fileFor(context, backup)
        // Each mismatching read-back increments this. The loop ends at the first match or after
        // the 11th mismatching write. For example, success on the third write leaves attempts at
        // 2, so failed becomes false.
        var attempts = 0
        var failed = true
        try
        {
            // Write and verify by reading back, retrying on mismatch
            while (true)
            {
                try
                {
                    FileUtils.write(file, data)
                }
                catch (ex: Exception)
                {
                    // A failed write still falls through to the comparison after a 250 ms pause.
                    // If the comparison mismatches, it counts as one attempt.
                    Thread.sleep(250)
                }
                // If the read-back throws, control leaves the loop with failed still true, so the
                // data goes to the preference fallback.
                if (Arrays.equals(FileUtils.read(file), data)) break
                if (attempts++ >= 10) break
            }
            failed = attempts >= 10
        }
        catch (ex: Exception)
        {
            logError("Error saving persistent storage", ex)
        }
        if (failed)
        {
            logWarning("Failed to store persistent storage after 10 attempts")
            // Failed so store to shared pref
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // commit rather than apply, so the fallback is written before this returns. Base64 is
            // used because preferences hold only strings.
            val committed = sp.edit().putString("backup-storage", Base64Codec.encode(data)).commit()
            if (!committed) logWarning("Unable to save shared preferences")
        }
        else
        {
            // Stored so clear (if present)
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // Clearing after a successful write stops an older fallback from overriding the file
            // on the next read.
            sp.edit().remove("backup-storage").apply()
        }
    }

    override fun discardCache()
    {
        logNothing()
        // Drops the cache so the next head() reloads from disk; changes not flushed are lost.
        storage = null
    }

    override fun poll(): PersistentStorage
    {
        // Ignores the cached copy and rereads from storage every time.
        return load(false)
    }

    override fun flush()
    {
        // flush never loads anything. It only writes what head last cached.
        val storage = storage
        if(storage == null)
        {
            return
        }
        // A storage whose authentication has deviceId 0, as the default does, is never written.
        if(storage.getAuthentication() != null && storage.getAuthentication().getDeviceId() == 0)
        {
            return
        }

        lock.withLock {
            try
            {
                val startTime = System.currentTimeMillis()
                var storage = this.storage
                // The current ANDROID_ID is stamped into every save.
                storage?.getAuthentication()?.setAndroidId(androidId())
                // Tab devices get plain JSON in both files. Other devices get the encrypted layout
                // that readStorage tries first for them.
                if(TabDevice.isTabDevice())
                {
                    saveUnencrypted()
                }
                else
                {
                    saveEncrypted()
                }
                val time = System.currentTimeMillis() - startTime
                logDebug("Saved (${time} ms)")
            }
            catch (ex: Exception)
            {
                // Any exception from either save path is logged and swallowed, so flush never
                // throws and the cache is left as it was.
                logError("Unable to write persistent storage", ex)
            }
        }
    }

    @Synchronized
    override fun head(): PersistentStorage
    {
        val currentStorage = storage
        if (currentStorage != null) return currentStorage

        // head() is synchronized on this object while load() takes the separate lock, so the cache
        // check and the assignment happen as one step.
        val storage = load(true)
        return storage.also { this.storage = it }
    }

    override fun delete()
    {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // The preference fallback is removed first, so a later read cannot bring back the deleted
        // data.
        sp.edit().remove("backup-storage").apply()

        // Targets the same "data_external" preference file that loadSharedPrefs reads.
        PrefsUtils.clear(context, "data_external")

        val file = fileFor(context, false)
        // With both files and the fallback gone, the next head reaches the default case in
        // readStorage and starts from createDefault.
        if(file.exists()) file.delete()
        val backup = fileFor(context, true)
        if(backup.exists()) backup.delete()
        storage = null
    }

    override fun peek(): PersistentStorage?
    {
        // Unlike head, this never loads. It returns null when nothing is cached.
        return storage
    }

    override fun reset()
    {
        storage = null
        // The cache is cleared first, then the files and both preference stores.
        delete()
    }
}
