/*
 * Lists the subdirectories of the app's garlator.cert folder, one row per name, and opens
 * CertContInfoActivity for the tapped name. Above the list it shows a fixed version text and a
 * container label made of the session user's idNo, the appId and the suffix _2.
 */
package com.garlator.ksyunyiqian.activity.track;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.adapter.LineAdapter;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.listener.ViewClickListener;
import com.garlator.ksyunyiqian.util.FileUtil;
import com.garlator.ksyunyiqian.util.StringUtil;

import java.util.List;

public class CertContListActivity extends BaseActivity implements ViewClickListener {
    private RecyclerView recyclerView;
    private LineAdapter adapter;
    private List<String> contNames;

    private TextView versionText;
    private TextView containerText;

    @Override
    protected void setupLayout(){
        showTitleWithBack("证书容器列表");
        setContentView(R.layout.activity_cert_cont_list);
    }

    @Override
    protected void initData() {
        String rootPath = this.getFilesDir().getAbsolutePath() + "/garlator.cert/";
        StringUtil.logDebug("rootPath: " + rootPath);

        // Row positions match indexes in contNames, which onItemClick relies on.
        contNames = FileUtil.listSubDirectories(rootPath);
        StringUtil.logDebug("cert list count: " + contNames.size());

        adapter = new LineAdapter(contNames);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initViews(){
        UserInfo userInfo = UserSession.getUserInfo();

        versionText = findViewById(R.id.versionText);
        versionText.setText("服务算法版本: 2");
        containerText = findViewById(R.id.containerText);
        // Needs a stored user. For example, idNo X and appId A give the label XA_2.
        containerText.setText("当前应用容器: " + userInfo.idNo + UserSession.getAppId() +  "_2");

        recyclerView = findViewById(R.id.certList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

    }

    @Override
    public void onItemClick(View view, int position) {

        Intent intent = new Intent(this, CertContInfoActivity.class);
        // Passes the bare directory name, and the info screen rebuilds the full path under the
        // same root.
        intent.putExtra("contName", contNames.get(position));
        startActivity(intent);
    }
}
