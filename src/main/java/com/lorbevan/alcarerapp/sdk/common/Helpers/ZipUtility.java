/*
 * Builds ZIP archives from lists of file paths, either plain or AES-256 password-protected, using
 * zip4j with normal deflate compression. It also extracts archives into a directory. Before
 * writing, each archiving method makes sure the output file's parent directory exists. unzip
 * normalises and creates the destination, then delegates to unzipProtected with an empty password.
 * ZIP errors are logged by the archiving methods and printed by unzip, so their callers get no
 * failure signal. Only unzipProtected throws them.
 */
package com.lorbevan.alcarerapp.sdk.common.Helpers;

import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

//region #Class
public class ZipUtility {
    private static final int BUFFER = 2048;
    private static final String LOG_TAG = "ZipUtility";

    //region #Public Methods
    /**
     * Zip it
     *
     * @param files   zip files
     * @param zipFile output ZIP file location
     */
    public void zip(String[] files, String zipFile) {
        try {
            ZipFile zipFileSrc = new ZipFile(zipFile);
            File outputFileParent = new File(zipFile);
            // Creates the archive's parent directory if it is missing. A failure is only logged,
            // and the add below still runs.
            dirChecker(outputFileParent.getParent(), "");

            ArrayList<File> filesToAdd = new ArrayList<>();
            // Each path is wrapped as-is, with no existence check here.
            for (String file : files) {
                filesToAdd.add(new File(file));
            }
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            zipFileSrc.addFiles(filesToAdd, parameters);

        } catch (ZipException e) {
            ALLogger.error(LOG_TAG, "Zip exception", e);
        }
    }

    public void zipAndProtect(String[] files, String zipFile, String password) {
        try {
            ZipFile zipFileSrc = new ZipFile(zipFile);
            File outputFileParent = new File(zipFile);
            dirChecker(outputFileParent.getParent(), "");

            ArrayList<File> filesToAdd = new ArrayList<>();
            for (String file : files) {
                filesToAdd.add(new File(file));
            }
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            // Entries are encrypted with AES at 256-bit key strength using the given password.
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword(password);
            zipFileSrc.addFiles(filesToAdd, parameters);
        } catch (ZipException e) {
            ALLogger.error(LOG_TAG, "Zip exception", e);
        }
    }

    /**
     * Unzip it
     *
     * @param zipSrc     zip file input
     * @param zipDirDest location to extract the contents of ZIP file
     */
    public void unzip(String zipSrc, String zipDirDest) {
        // Turns, for example, "out/x" into "out/x/" before the directory is created.
        if (!zipDirDest.endsWith("/"))
            zipDirDest = zipDirDest + "/";
        dirChecker(zipDirDest, "");
        try {
            // The empty password is applied only if the archive reports itself as encrypted.
            unzipProtected(zipSrc, zipDirDest, "");
        } catch (ZipException e) {
            e.printStackTrace();
        }
    }

    public void unzipProtected(String zipSrc, String zipDirDest, String password) throws ZipException {
        ZipFile zipFile = new ZipFile(zipSrc);
        // The password is set only for encrypted archives, so plain ones extract without it.
        if (zipFile.isEncrypted()) {
            zipFile.setPassword(password);
        }
        zipFile.extractAll(zipDirDest);
    }
    //endregion

    //region #Private Methods

    private void dirChecker(String path, String dir) {
        File f = new File(path + dir);

        // mkdirs runs only when the path is not already a directory. A failure is logged, not
        // thrown.
        if (!f.isDirectory() && !f.mkdirs()) {
            ALLogger.info(LOG_TAG, "method dirCheker, directory creation unsuccessful");
        }
    }

    //endregion
}
//endregion
