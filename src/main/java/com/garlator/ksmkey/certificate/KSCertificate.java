/*
 * Wraps the KSSecurity native library for the certificate and key stores kept under the app's
 * private files directory, one store directory per certificate name. Nearly every method opens its
 * own native session with initialize and logs in with the user PIN when the call needs it. It then
 * runs one KSSecurity call with the fixed name "cont1", logs out and releases the session, so no
 * session or login outlives a method call. Methods return the native status code, where 0 is
 * success. Output bytes go into the caller's cache buffer, with their length in outLen[0]. The
 * split signing steps initSign, generateS1 and generateSignature carry state between calls only
 * through a part handle that the caller holds.
 */
package com.garlator.ksmkey.certificate;

import android.content.Context;

import com.garlator.ksmkey.util.DateUtils;
import com.garlator.ksmkey.util.FileUtils;
import com.garlator.security.KSSecurity;

public class KSCertificate {

    /**
     * Ends with a slash, so a certificate name can be appended directly; for example, name "abc"
     * with the "_2" suffix gives ".../garlator.cert/abc_2".
     */
    private final String certDir;
    /**
     * Kept because makeP10 and saveCert both take a Context.
     */
    private final Context context;
    private static volatile KSCertificate instance;


    /**
     * Computes the store path once from the files directory, so context must be non-null here.
     */
    public KSCertificate(Context context) {
        this.certDir = context.getFilesDir().getAbsolutePath() + "/garlator.cert/";//证书存放路径
        this.context = context;
    }

    /**
     * Opens a session on the base directory rather than on a per-name store. It returns null when
     * initialize fails, and also when cert is null or empty. Each item is read only if its call
     * returns 0, so a failed read leaves just that field null.
     */
    public KSCertInfo parseCert(String cert) {

        // Only index 0 is read afterwards, as the session handle; the same holds in every method
        // below.
        long[] phSession = new long[2];

        int ret = KSSecurity.initialize(this.certDir, 2, phSession);
        if (ret != 0) return null;

        KSCertInfo certInfo = null;
        if (cert != null && !cert.isEmpty()) {
            // One 128-byte buffer is reused for every item; each successful read is turned into a
            // String before the next call overwrites the buffer.
            byte[] data = new byte[128];
            certInfo = new KSCertInfo();
            certInfo.setCert(cert);

            int[] outLen = new int[2];

            //证书sn
            if (KSSecurity.getCertItem(phSession[0], cert, 2, data, outLen) == 0)
                certInfo.setCertSn(new String(data, 0, outLen[0]));

            //certIssuer
            if (KSSecurity.getCertItem(phSession[0], cert, 8, data, outLen) == 0)
                certInfo.setCertIssuer(new String(data, 0, outLen[0]));

            //证书主题
            if (KSSecurity.getCertItem(phSession[0], cert, 17, data, outLen) == 0)
                certInfo.setCertSubject(new String(data, 0, outLen[0]));

            //开始日期
            if (KSSecurity.getCertItem(phSession[0], cert, 11, data, outLen) == 0)
                certInfo.setStartDate(DateUtils.toLocalDateTime(new String(data, 0, outLen[0])));

            //结束日期
            if (KSSecurity.getCertItem(phSession[0], cert, 12, data, outLen) == 0)
                certInfo.setEndDate(DateUtils.toLocalDateTime(new String(data, 0, outLen[0])));
        }

        // Reached after every successful initialize, whether or not cert was empty, so the session
        // is always released.
        KSSecurity.release(phSession[0]);
        return certInfo;
    }

    /**
     * Only the context from the first call is kept; later contexts are ignored. The constructor is
     * public, so instances made elsewhere do not share this one.
     */
    public static KSCertificate getInstance(Context context) {
        if (instance == null) {
            synchronized (KSCertificate.class) {
                if (instance == null) {
                    instance = new KSCertificate(context);
                }
            }
        }
        return instance;
    }

    /**
     * Removes the whole store directory for the name and returns FileUtils' result, without
     * opening a native session.
     */
    public boolean deleteCert(String certName) {
        String path = this.certDir + certName + "_2";
        return FileUtils.deleteDirectory(path);
    }

    /**
     * Reads without logging in; type is passed straight through to KSSecurity.getCert.
     */
    public int getCert(String certName,int type,byte[] cache, int[] outLen){
        String path = this.certDir + certName + "_2";
        long[] phSession = new long[2];

        int ret = KSSecurity.initialize(path, 2, phSession);
        if (ret != 0) return ret;
        ret = KSSecurity.getCert(phSession[0], "cont1", type, cache, outLen);

        KSSecurity.release(phSession[0]);

        return ret;
    }

    /**
     * Logs in with user type 1. If login fails, the session is released without logout because no
     * login happened; on the normal path logout runs before release.
     */
    public int getEncryptKey(String certName, String pin, byte[] cache, int[] outLen) {
        String path = this.certDir + certName + "_2";
        long[] phSession = new long[2];

        int ret = KSSecurity.initialize(path, 2, phSession);
        if (ret != 0) return ret;

        ret = KSSecurity.login(phSession[0], pin, 1);
        if (ret != 0) {
            KSSecurity.release(phSession[0]);
            return ret;
        }

        ret = KSSecurity.getKeyEx(phSession[0], "cont1", cache, outLen);

        KSSecurity.logout(phSession[0]);
        KSSecurity.release(phSession[0]);

        return ret;

    }

    /**
     * Same session and login pattern as getEncryptKey, but reads through KSSecurity.getKey.
     */
    public int getSignKey(String certName, String pin, byte[] cache, int[] outLen) {
        String path = this.certDir + certName + "_2";
        long[] phSession = new long[2];

        int ret = KSSecurity.initialize(path, 2, phSession);
        if (ret != 0) return ret;

        ret = KSSecurity.login(phSession[0], pin, 1);
        if (ret != 0) {
            KSSecurity.release(phSession[0]);
            return ret;
        }

        ret = KSSecurity.getKey(phSession[0], "cont1", cache, outLen);

        KSSecurity.logout(phSession[0]);
        KSSecurity.release(phSession[0]);

        return ret;

    }

    /**
     * Same session and login pattern, reading through KSSecurity.getKeyId.
     */
    public int getKeyId(String certName, String pin, byte[] cache, int[] outLen) {
        String path = this.certDir + certName + "_2";
        long[] phSession = new long[2];

        int ret = KSSecurity.initialize(path, 2, phSession);
        if (ret != 0) return ret;

        ret = KSSecurity.login(phSession[0], pin, 1);
        if (ret != 0) {
            KSSecurity.release(phSession[0]);
            return ret;
        }

        ret = KSSecurity.getKeyId(phSession[0], "cont1", cache, outLen);

        KSSecurity.logout(phSession[0]);
        KSSecurity.release(phSession[0]);

        return ret;

    }

    /**
     * Hashes data for signing only after a successful PIN login, writing the hash into cache.
     */
    public int prepareSign(String certName, String pin, String data, byte[] cache, int[] outLen) {
        String path = this.certDir + certName + "_2";
        long[] phSession = new long[2];

        int ret = KSSecurity.initialize(path, 2, phSession);
        if (ret != 0) return ret;

        ret = KSSecurity.login(phSession[0], pin, 1);
        if (ret != 0) {
            KSSecurity.release(phSession[0]);
            return ret;
        }

        ret = KSSecurity.hashForSign(phSession[0], "cont1", data, cache, outLen);
        KSSecurity.logout(phSession[0]);
        KSSecurity.release(phSession[0]);

        return ret;

    }

    /**
     * Sets the PIN on the store first and then logs in with that same PIN, so login succeeds only
     * if setPin took effect.
     */
    public int generateCsr(String certName, String dn, String pin, boolean replace, byte[] cache, int[] outLen) {

        int ret;
        String path = this.certDir + certName + "_2";
        long[] phSession = new long[2];

        ret = KSSecurity.initialize(path, 2, phSession);
        if (ret != 0) return ret;

        ret = KSSecurity.setPin(phSession[0], "cont1", pin, 1);
        if (ret != 0) {
            KSSecurity.release(phSession[0]);
            return ret;
        }

        ret = KSSecurity.login(phSession[0], pin, 1);
        if (ret != 0) {
            KSSecurity.release(phSession[0]);
            return ret;
        }

        // Retries makeP10 up to 50 times and stops at the first 0. The returned status is the last
        // attempt's, so it is nonzero only when all 50 attempts failed.
        for(int i=0;i < 50;i++){
            ret = KSSecurity.makeP10(context, phSession[0], pin, dn, cache, outLen, replace);
            if(ret == 0) break;
        }

        KSSecurity.logout(phSession[0]);
        KSSecurity.release(phSession[0]);

        return ret;
    }

    /**
     * Calls MakeP10TmpKeyDelete with the caller's replace flag, without logging in.
     */
    public int discardKeyPair(String certName,boolean replace){
        String path = this.certDir + certName + "_2";
        long[] phSession = new long[2];

        int ret = KSSecurity.initialize(path, 2, phSession);
        if (ret != 0) return ret;

        ret = KSSecurity.MakeP10TmpKeyDelete(phSession[0], replace);
        KSSecurity.release(phSession[0]);
        return ret;
    }

    /**
     * No login is done here; both PINs go directly to modifyPin, whose status is returned.
     */
    public int changePin(String certName, String oldPin, String newPin) {

        String path = this.certDir + certName + "_2";
        long[] phSession = new long[2];

        int ret = KSSecurity.initialize(path, 2, phSession);
        if (ret != 0) return ret;

        ret = KSSecurity.modifyPin(phSession[0], "cont1", oldPin, newPin, 1);

        KSSecurity.logout(phSession[0]);
        KSSecurity.release(phSession[0]);

        return ret;
    }

    /**
     * Requires a successful PIN login before saveCert; the replace flag and the other strings are
     * passed through unchanged.
     */
    public int importCert(String certName, String pin, String certData, String signData, String customerInfo, boolean replace) {
        String path = this.certDir + certName + "_2";
        long[] phSession = new long[2];

        int ret = KSSecurity.initialize(path, 2, phSession);
        if (ret != 0) return ret;

        ret = KSSecurity.login(phSession[0], pin, 1);
        if (ret != 0) {
            KSSecurity.release(phSession[0]);
            return ret;
        }

        ret = KSSecurity.saveCert(context, phSession[0], pin, "cont1", certData, signData, customerInfo, replace);

        KSSecurity.logout(phSession[0]);
        KSSecurity.release(phSession[0]);

        return ret;
    }

    /**
     * The part handle written into phPartHandle has the type that generateS1 and generateSignature
     * take as hPartHandle. Each of the three steps opens and releases its own session.
     */
    public int initSign(String certName, String pin, long[] phPartHandle) {
        String path = this.certDir + certName + "_2";
        long[] phSession = new long[2];

        int ret = KSSecurity.initialize(path, 2, phSession);
        if (ret != 0) return ret;

        ret = KSSecurity.login(phSession[0], pin, 1);
        if (ret != 0) {
            KSSecurity.release(phSession[0]);
            return ret;
        }

        ret = KSSecurity.sm2PartInit(phSession[0], "cont1", phPartHandle);

        KSSecurity.logout(phSession[0]);
        KSSecurity.release(phSession[0]);
        return ret;
    }

    /**
     * Logs in again with pin for this step alone and writes the step's output into cache.
     */
    public int generateS1(String certName, long hPartHandle, String pin, byte[] cache, int[] outLen) {

        String path = this.certDir + certName + "_2";
        long[] phSession = new long[2];

        int ret = KSSecurity.initialize(path, 2, phSession);
        if (ret != 0) return ret;

        ret = KSSecurity.login(phSession[0], pin, 1);
        if (ret != 0) {
            KSSecurity.release(phSession[0]);
            return ret;
        }

        ret = KSSecurity.sm2PartSignS1(phSession[0], hPartHandle, cache, outLen);

        KSSecurity.logout(phSession[0]);
        KSSecurity.release(phSession[0]);
        return ret;
    }

    /**
     * Takes s2 as a string together with the same part handle, and writes the final output into
     * cache after a fresh PIN login.
     */
    public int generateSignature(String certName, long hPartHandle, String pin, String s2, byte[] cache, int[] outLen) {

        String path = this.certDir + certName + "_2";
        long[] phSession = new long[2];

        int ret = KSSecurity.initialize(path, 2, phSession);
        if (ret != 0) return ret;

        ret = KSSecurity.login(phSession[0], pin, 1);
        if (ret != 0) {
            KSSecurity.release(phSession[0]);
            return ret;
        }

        ret = KSSecurity.sm2PartSignS3(phSession[0], hPartHandle, s2, cache, outLen);

        KSSecurity.logout(phSession[0]);
        KSSecurity.release(phSession[0]);
        return ret;
    }

    /**
     * Needs no PIN: it hashes data through this store's "cont1" and then checks signature against
     * the cert it was given.
     */
    public int verifySignature(String certName, String cert, String data, String signature){

        String path = this.certDir + certName + "_2";
        long[] phSession = new long[2];

        int ret = KSSecurity.initialize(path, 2, phSession);
        if (ret != 0) return ret;

        byte[] cache = new byte[128];
        int[] outLen = new int[2];

        //先计算SM2哈希
        ret = KSSecurity.hashForSign(phSession[0], "cont1", data, cache, outLen);
        if (ret != 0) {
            KSSecurity.release(phSession[0]);
            return ret;
        }

        // The hash bytes are decoded with the platform default charset, because sm2Verify takes a
        // String.
        String hashData = new String(cache,0,outLen[0]);

        ret = KSSecurity.sm2Verify(phSession[0], cert, hashData, signature);
        KSSecurity.release(phSession[0]);

        return ret;
    }

    /**
     * Logs in as user type 0 with the admin PIN, using a fixed default when adminPin is null or
     * empty. It then sets the type-1 PIN to userPin, so the old user PIN is not needed.
     */
    public int resetPin(String certName, String adminPin, String userPin){

        String path = this.certDir + certName + "_2";
        long[] phSession = new long[2];
        int ret;

        ret = KSSecurity.initialize(path, 2, phSession);
        if (ret != 0) return ret;

        if (adminPin == null || adminPin.isEmpty()) //默认adminPin
            ret = KSSecurity.login(phSession[0], "000000", 0);
        else
            ret = KSSecurity.login(phSession[0], adminPin, 0);

        if (ret != 0) {
            KSSecurity.release(phSession[0]);
            return ret;
        }

        ret = KSSecurity.setPin(phSession[0], "cont1", userPin, 1);

        KSSecurity.logout(phSession[0]);
        KSSecurity.release(phSession[0]);
        return ret;
    }

    /**
     * Returns the login status itself, 0 when the PIN is accepted; logout and release run whatever
     * the result.
     */
    public int verifyPin(String certName, String pin){
        String path = this.certDir + certName + "_2";
        long[] phSession = new long[2];
        int ret;

        ret = KSSecurity.initialize(path, 2, phSession);
        if (ret != 0) return ret;

        ret = KSSecurity.login(phSession[0], pin, 1);
        KSSecurity.logout(phSession[0]);
        KSSecurity.release(phSession[0]);
        return ret;
    }

}
