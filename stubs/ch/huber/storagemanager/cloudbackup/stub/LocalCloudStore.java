/*
 * Stand-in for the cloud services Dropbox, Google Drive, OneDrive and Box and their sign-in,
 * which can't be had here. It keeps the uploaded backup files in a folder on this machine, one
 * sub-folder per service, and signs in locally. The root folder is the system property
 * storagemanager.cloud.dir, or else "cloud" under the app's files dir.
 */
package ch.huber.storagemanager.cloudbackup.stub;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class LocalCloudStore {
    private final String service;
    private final File folder;

    public LocalCloudStore(Context context, String service) {
        this.service = service;
        String root = System.getProperty("storagemanager.cloud.dir", new File(context.getFilesDir(), "cloud").getAbsolutePath());
        this.folder = new File(root, service);
    }

    /**
     * Signs in locally and returns the account name.
     */
    public String signIn() {
        return System.getProperty("user.name", "user") + "@" + service;
    }

    public void upload(File file, String name) throws IOException {
        FileUtils.copyFile(file, new File(folder, name));
    }

    /**
     * The names of the stored backups, in ascending order.
     */
    public List<String> list() {
        String[] names = folder.list();
        List<String> list = new ArrayList<>(names == null ? new ArrayList<>() : Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    public void download(String name, File destination) throws IOException {
        FileUtils.copyFile(new File(folder, name), destination);
    }

    public void delete(String name) {
        FileUtils.deleteQuietly(new File(folder, name));
    }
}
