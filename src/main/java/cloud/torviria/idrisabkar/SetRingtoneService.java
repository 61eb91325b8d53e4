package cloud.torviria.idrisabkar;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an audio item's file the phone's ringtone, notification sound or alarm sound. The file is
 * the item's downloaded copy, a copy of the asset in the public folder for that kind of sound, or
 * the local file the item names. Broadcasts RINGTONE_SET when done, ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "cloud.torviria.idrisabkar.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "cloud.torviria.idrisabkar.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "cloud.torviria.idrisabkar.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "cloud.torviria.idrisabkar.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "cloud.torviria.idrisabkar.SetRingtoneService.ERROR";

    // The download cache the list screen keeps current.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean done = false;
        if (item != null) {
            try {
                File file = findFile(item, folder, ringtoneType);
                if (file != null && file.isFile()) {
                    done = setSound(file, item.title, ringtoneType);
                }
            } catch (IOException | SecurityException | IllegalArgumentException x) {
                x.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
    }

    /** The file to use for item, or null when it has none on this device. */
    private File findFile(AudioItem item, String folder, int ringtoneType) throws IOException {
        if (item.isAsset()) {
            String assetPath = item.uri;
            // Asset paths are relative to the playlist folder when one is set.
            if (folder != null && folder.length() > 0) assetPath = folder + "/" + assetPath;
            return copyAsset(assetPath, ringtoneType);
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.isCached(item.uri)) {
            return new File(cache.getFilePath(item.uri));
        }
        if (item.isLocal()) {
            return item.uri.startsWith("file:") ? new File(Uri.parse(item.uri).getPath()) : new File(item.uri);
        }
        return null;
    }

    /** Copies the asset into the public folder for the kind of sound and returns the copy. */
    private File copyAsset(String assetPath, int ringtoneType) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(getSoundDirectory(ringtoneType));
        dir.mkdirs();
        File file = new File(dir, new File(assetPath).getName());
        InputStream in = getAssets().open(assetPath);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    private static String getSoundDirectory(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Enters file in the media store as a sound of the given kind and makes it the default one.
     * Returns false when the media store takes no entry.
     */
    private boolean setSound(File file, String title, int ringtoneType) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null) values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // An earlier entry for the same file is replaced.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri soundUri = resolver.insert(contentUri, values);
        if (soundUri == null) return false;
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
        return true;
    }
}
