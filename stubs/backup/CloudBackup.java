// Stand-in for a cloud backup of the save file, not served here: the backup is a copy of s.dat kept on
// this machine in the app's files, in cloud_backup/s.dat.
package backup;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CloudBackup {
    private final Context context;

    private CloudBackup(Context context) {
        this.context = context;
    }

    public static CloudBackup getInstance(Context context) {
        return new CloudBackup(context.getApplicationContext());
    }

    private File copy() {
        return new File(context.getFilesDir(), "cloud_backup/s.dat");
    }

    public byte[] restore() {
        try {
            return Files.readAllBytes(copy().toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies the save file; done, when given, runs afterwards. */
    public void backup(Runnable done) {
        try {
            copy().getParentFile().mkdirs();
            Files.copy(context.getFileStreamPath("s.dat").toPath(), copy().toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return;
        }
        if (done != null) done.run();
    }
}
