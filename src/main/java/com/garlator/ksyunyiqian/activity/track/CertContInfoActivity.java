/*
 * Shows the contents of one certificate container directory, named by the contName extra, as title
 * and value rows in a RecyclerView. loadCertFiles reads four files from that directory as Base64
 * and decrypts the config and private key files with an AES key derived from a fixed string. It
 * appends each non-empty result to the list the adapter already holds, and initData then refreshes
 * the adapter.
 */
package com.garlator.ksyunyiqian.activity.track;

import android.content.Intent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.adapter.CertContAdapter;
import com.garlator.ksyunyiqian.bean.TitleValueBean;
import com.garlator.ksyunyiqian.util.CryptoUtil;
import com.garlator.ksyunyiqian.util.FileUtil;
import com.garlator.ksyunyiqian.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CertContInfoActivity extends BaseActivity {

    private List<TitleValueBean> items;
    private CertContAdapter adapter;
    RecyclerView certRecycler;

    /**
     * Returns an empty string for empty input or any failure, so callers only need an emptiness
     * check. The key is the first 16 bytes of the SHA-256 digest of the fixed string, which is an
     * AES-128 key length.
     */
    private static String decryptField(String cipherText) {
        if(cipherText == null || cipherText.length() == 0)
            return "";

        byte[] key = CryptoUtil.sha256Bytes("CERTCONTINFOENCKEYBYLC");
        if (key == null)
            return "";

        String decryptText = CryptoUtil.aesDecrypt(StringUtil.subBytes(key,
                0, 16), cipherText);
        if(decryptText == null) {
            return "";
        }
        return decryptText;
    }

    private  void loadCertFiles() {
        // Same root directory that CertContListActivity lists, and contName is one of its
        // subdirectory names.
        String rootPath = this.getFilesDir().getAbsolutePath() + "/garlator.cert/";
        Intent intent = getIntent();
        String contName = intent.getStringExtra("contName");

        String contPath = rootPath + contName;

        String cfgFile = contPath + "/cert.cfg";
        // The certificate and public key are shown as read, while cert.cfg and sign.pri go through
        // decryptField first.
        String certFile = contPath + "/cont1/sign.cer";
        String priFile = contPath + "/cont1/sign.pri";
        String pubFile = contPath + "/cont1/sign.pub";

        String encryptCfg = FileUtil.readFileBase64(cfgFile);
        String cfgText = decryptField(encryptCfg);
        // Rows are added in a fixed order: cfg, cert, private key, public key. A file that is
        // missing or yields nothing is left out.
        if(cfgText != null && cfgText.length() != 0) {
            TitleValueBean item = new TitleValueBean();
            item.setTitle("cert cfg");
            item.setValue(cfgText);
            items.add(item);
        }

        String certData = FileUtil.readFileBase64(certFile);
        if(certData != null && certData.length() != 0) {
            TitleValueBean item = new TitleValueBean();
            item.setTitle("cert data");
            item.setValue(certData);
            items.add(item);
        }

        String encryptPri = FileUtil.readFileBase64(priFile);
        String certPri = decryptField(encryptPri);
        if(certPri != null && certPri.length() != 0){
            TitleValueBean item = new TitleValueBean();
            item.setTitle("cert pri");
            item.setValue(certPri);
            items.add(item);
        }

        String certPub = FileUtil.readFileBase64(pubFile);
        if(certPub != null && certPub.length() != 0) {
            TitleValueBean item = new TitleValueBean();
            item.setTitle("cert pub");
            item.setValue(certPub);
            items.add(item);
        }
    }

    @Override
    protected void initData(){
        items = new ArrayList<>();
        // The adapter wraps the same list that loadCertFiles fills, so one notify after loading
        // shows the rows. certRecycler must already be set by initViews.
        adapter = new CertContAdapter(items);
        certRecycler.setAdapter(adapter);

        loadCertFiles();

        if(items != null && items.size() != 0) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initViews(){
        certRecycler = findViewById(R.id.certRecycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        certRecycler.setLayoutManager(layoutManager);
    }

    @Override
    protected void setupLayout() {
        showTitleWithBack("证书容器");
        setContentView(R.layout.activity_cert_cont_info);
    }
}
