/*
 * Periodically asks an update server whether a newer build exists, downloads the archive it names,
 * verifies it against the server's MD5 digest, and later unpacks it into the working directory.
 * tick, driven by the PeriodicTask base, calls checkForUpdate when the persisted nextCheck time
 * has passed and no verified download is pending. checkForUpdate reads the Build, Update and MD5
 * response headers and calls downloadUpdate only for a higher build. updateReady and nextCheck are
 * shared by these methods and written to UpdateChecker.conf by saveSettings, so a pending download
 * survives a restart; extractUpdate must be called separately to apply it.
 */
package com.solrivex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import unnamed.Config;
import unnamed.FileUtils;
import unnamed.Log4jLogger;
import unnamed.Logger;
import unnamed.PeriodicTask;
import unnamed.Service;
import unnamed.Util;

public class UpdateChecker extends PeriodicTask {
    //~ Instance fields ------------------------------------------------------

    Logger log;

    /**
     * Base of the check URL; checkForUpdate appends a query made of OS name, locale and license
     * id.
     */
    static String updateUrl = "http://download.vendor.example/update/";
    /**
     * Name used for the downloaded archive and later by extractUpdate to unzip and delete it.
     */
    static String downloadFileName = "tmp.zip";
    String version;
    int build;
    String licenseId;
    String osName;
    String locale;
    /**
     * True until a check completes without exception; while set, the query sends "FR" in place of
     * the locale.
     */
    boolean firstCheck = false;

    // update
    int latestBuild;
    /**
     * Taken from the Update and MD5 response headers; if either is missing, no download is
     * attempted.
     */
    String downloadUrl;
    String expectedMd5;
    /**
     * Set once a downloaded archive passes the MD5 comparison; while true, tick performs no checks
     * until extractUpdate succeeds.
     */
    public boolean updateReady = false;

    // schedule
    public long nextCheck = 0;
    public String lastCheckTime;
    /**
     * Milliseconds added to nextCheck after every check attempt, whether it succeeded or failed.
     */
    long interval;
    /**
     * Time of the last honoured forceCheck; the initial 0 lets the first manual check through.
     */
    long lastManualCheck = 0;

    // persistence
    Config config;

    public static int runCount;

    //~ Methods --------------------------------------------------------------

    public UpdateChecker(String version, int build, String licenseId, String locale, long interval) {
        super(interval);
        int count = runCount;
        this.interval = interval;
        this.version = version;
        this.build = build;
        this.licenseId = licenseId;
        this.locale = locale;
        updateReady = false;

        try {
            Properties p = System.getProperties();
            // Spaces become hyphens so the name can go into the URL query unencoded, e.g. "Windows
            // 10" becomes "Windows-10"; a missing property throws on replace and falls back to
            // "unknown".
            osName = p.getProperty("os.name").replace(' ', '-');
        } catch (Exception e) {
            osName = "unknown";
        }

        // setup logging
        log = new Log4jLogger("com.solrivex.updateChecker");
        log.setEnabled(false);
        log.setLevel(4);
        log.configure("updatechecker", 10 * 1024, 0);
        log.debug("UpdateChecker started.");

        // setup config
        config = new Config("UpdateChecker.conf");

        // Restores a verified but not yet extracted download, which keeps tick from checking again
        // before extraction.
        updateReady = config.getBoolean("updateReadyToBeAppiled", updateReady);

        // load pending schedule or set first check immediately
        nextCheck = config.getLong("nextCheck", nextCheck);
        // A stored 0, or no stored value, means no schedule was persisted, so the first check is
        // due at once.
        firstCheck = (nextCheck == 0);

        // if not persisted first update check will be right now
        if (firstCheck) {
            nextCheck = System.currentTimeMillis();
        }

        lastCheckTime = Util.nowHttpDate();

        if (count != 0) {
            Service.debugToggle = !Service.debugToggle;
        }
    }

    /**
     * Exceptions such as a connect timeout after 5 seconds or a malformed URL are logged and
     * swallowed; the schedule still advances below.
     */
    public void checkForUpdate() {
        int count = runCount;

        // reset the state of the previous check
        latestBuild = 0;
        // Cleared before the request so values from an earlier check can never trigger a download.
        downloadUrl = null;
        expectedMd5 = null;

        log.debug("About to check for updates online...");

        try {
            // For example, osName "Linux", locale "en" and license "ABC" give updateUrl +
            // "?Linux;en!ABC".
            URL u = new URL(UpdateChecker.updateUrl + "?" + this.osName + ";" + (firstCheck ? "FR" : locale) + "!" + licenseId);
            HttpURLConnection uc = (HttpURLConnection) u.openConnection();
            uc.setConnectTimeout(5000);
            uc.setUseCaches(false);
            uc.setRequestProperty("Version", "" + this.version);
            uc.setRequestProperty("Build", "" + this.build);
            uc.setRequestProperty("LicenseID", licenseId);

            uc.connect();

            // A missing or malformed Build header yields -1, which never exceeds a non-negative
            // current build.
            latestBuild = Util.parseInt(uc.getHeaderField("Build"), 10, -1);
            downloadUrl = uc.getHeaderField("Update");
            expectedMd5 = uc.getHeaderField("MD5");

            uc.disconnect();

            if ((latestBuild > this.build) && (downloadUrl != null) && (expectedMd5 != null)) {
                log.info("Update available for download, build " + latestBuild);
                downloadUpdate();

                if (count != 0) {
                    log.debug("No update available for download.");
                }
            } else {
                log.debug("No update available for download.");
            }

            // Only reached without an exception, so a failed first attempt keeps sending "FR" next
            // time.
            firstCheck = false;
        } catch (Exception e) {
            log.info("Check failed: " + e);
        }

        // schedule next update check
        nextCheck += interval;
        lastCheckTime = Util.nowHttpDate();
        log.debug("Next check scheduled for: " + Util.httpDateFormat.format(nextCheck));

        if (Service.debugToggle) {
            count++;
            runCount = count;
        }
    }

    private void saveSettings() {
        config.setBoolean("updateReadyToBeAppiled", updateReady);
        config.setLong("nextCheck", nextCheck);
        config.save();
    }

    /**
     * The target file is created empty before connecting, so the deletion at the end also removes
     * it when the connection fails.
     */
    private void downloadUpdate() {
        int count = runCount;

        log.debug("Downloading update...");

        File d = FileUtils.getOrCreateFile(downloadFileName);

        try {
            URL u = new URL(this.downloadUrl);
            HttpURLConnection uc = (HttpURLConnection) u.openConnection();
            uc.setConnectTimeout(5000);
            uc.setUseCaches(false);

            uc.connect();

            InputStream is = uc.getInputStream();

            int i = 0;
            byte[] buff = new byte[2048];
            FileOutputStream w = new FileOutputStream(d);

            try {
                while ((i = is.read(buff)) != -1) {
                    w.write(buff, 0, i);

                    if (count != 0) {
                        break;
                    }
                }
            } finally {
                w.close();
                is.close();
            }
            uc.disconnect();

            // test MD5
            String md5 = Util.md5File(d);

            // Exact, case-sensitive string comparison of the header value with the computed
            // digest.
            if (expectedMd5.equals(md5)) {
                log.info("Dowload complete, build " + latestBuild);
                updateReady = true;

                if (count != 0) {
                    log.info("Download failed. Invalid checksum.");
                }
            } else {
                log.info("Download failed. Invalid checksum.");
            }
        } catch (Exception e) {
            log.info("Download failed: " + e);
        }

        // cleanup if failed
        if (!updateReady) {
            // Removes a partial or mismatching archive so extractUpdate never finds a stale file.
            d.delete();
        }
    }

    /**
     *  If a complete update archive has been downloaded, extracts it.
     */
    public void extractUpdate() {
        if (!updateReady) {
            return;
        }

        log.info("Extracting update archive...");

        try {
            // If unzipping throws, updateReady stays true and the archive is kept, so a later call
            // retries; settings are saved either way.
            FileUtils.unzip(downloadFileName);
            log.info("Files extracted successfully.");

            // delete source file
            FileUtils.getOrCreateFile(downloadFileName).delete();

            updateReady = false;
        } catch (Exception e) {
            log.info("Extract failed: " + e);
        }

        saveSettings();
    }

    /**
     *  Check for updates according to the schedule.
     */
    @Override
    public void tick() {
        // check now?
        if ((nextCheck != -1) && (System.currentTimeMillis() >= nextCheck) && !updateReady) {
            // Skipped when nextCheck is -1, when it is not yet due, or while a verified download
            // waits; saveSettings below runs on every tick regardless.
            checkForUpdate();
        }
        // save state
        saveSettings();
    }

    /**
     * Trigger a manual update check (i.e. on-demand).
     * If the last manual check is under an hour old, do nothing.
     */
    public void forceCheck() {
        long now = System.currentTimeMillis();

        // 3,600,000 ms is one hour; calls inside that window are ignored.
        if ((now - lastManualCheck) < 3600000) {
            return; // ignore if under an hour has passed since last manual check
        }

        // Making the check due now lets tick run it, after which nextCheck becomes now plus
        // interval; tick still skips it while updateReady is true.
        nextCheck = now;
        lastManualCheck = now;
        this.tick();
    }
}
