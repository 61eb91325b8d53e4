package cloud.torviria.idrisabkar;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes an audio item's file the phone's ringtone, notification sound or alarm sound. The file is
 * the item's asset, its downloaded copy, or the local file it names. The sound is entered in the
 * media store under the public folder for its kind and made the default one. Broadcasts
 * RINGTONE_SET when done, ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "cloud.torviria.idrisabkar.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "cloud.torviria.idrisabkar.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "cloud.torviria.idrisabkar.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "cloud.torviria.idrisabkar.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "cloud.torviria.idrisabkar.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means the phone ringtone.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Exactly one broadcast is sent: an error when there is no item, setSound returns false or
        // a caught exception is thrown.
        boolean done = false;
        if (item != null) {
            try {
                done = setSound(item, folder, ringtoneType);
            } catch (IOException | SecurityException | IllegalArgumentException x) {
                x.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
    }

    /** Returns false when the item has no file on this device or the media store takes no entry. */
    private boolean setSound(AudioItem item, String folder, int ringtoneType) throws IOException {
        String assetPath = null;
        File file = null;
        if (item.isAsset()) {
            assetPath = item.uri;
            // Asset paths are relative to the playlist folder when one is set.
            if (folder != null && folder.length() > 0) assetPath = folder + "/" + assetPath;
        } else {
            file = findFile(item);
            if (file == null || !file.isFile()) return false;
        }
        // This name is used as the fallback title, the MIME guess and the display name, so it must
        // keep its extension.
        String name = assetPath != null ? new File(assetPath).getName() : file.getName();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        // The guess comes only from the extension. An unknown extension leaves the MIME column
        // unset.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        if (mimeType != null) values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // For the three standard types exactly one flag is true. Any other value sets none, yet
        // still goes to the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri soundUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store keeps its own copy of the sound, written through the new entry.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // For example "Ringtones/", a folder relative to shared storage.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getSoundDirectory(ringtoneType) + "/");
            soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Nothing has been copied yet, so a refused entry leaves no stray file.
            if (soundUri == null) return false;
            InputStream in = assetPath != null ? getAssets().open(assetPath) : new FileInputStream(file);
            // copy closes both streams.
            copy(in, resolver.openOutputStream(soundUri));
        } else {
            // The media store points at the file itself, so an asset is first copied out.
            if (assetPath != null) file = copyAsset(assetPath, ringtoneType);
            // file is not null here: either findFile found a regular file or the asset was just
            // copied out.
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // An earlier entry for the same file is replaced.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            soundUri = resolver.insert(contentUri, values);
            if (soundUri == null) return false;
        }
        // Needs the permission to write system settings; without it the SecurityException ends in
        // the error broadcast.
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
        return true;
    }

    /** The item's downloaded copy or the local file it names, or null when it has neither. */
    private static File findFile(AudioItem item) {
        String cached = AudioService.getCachedFilePath(item.uri);
        if (cached != null) {
            return new File(cached);
        }
        if (item.isLocalFile()) {
            // A "file:" uri is turned into its path; any other local value is taken to be a path
            // already.
            return item.uri.startsWith("file:") ? new File(Uri.parse(item.uri).getPath()) : new File(item.uri);
        }
        return null;
    }

    /** Copies the asset into the public folder for the kind of sound and returns the copy. */
    private File copyAsset(String assetPath, int ringtoneType) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(getSoundDirectory(ringtoneType));
        // The result is ignored because mkdirs also returns false when the folder already exists.
        dir.mkdirs();
        // A file of the same name in that folder is overwritten.
        File file = new File(dir, new File(assetPath).getName());
        copy(getAssets().open(assetPath), new FileOutputStream(file));
        return file;
    }

    /** Copies in to out and closes both. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Any type other than notification or alarm maps to the ringtones folder.
     */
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
}
