/*
 * EditText that formats a phone number as 3-4-4 groups, so 13812345678 displays as "138 1234
 * 5678". getPhoneText strips the spaces out again. The formatting runs in onTextChanged, which
 * rewrites the text and moves the cursor to the end whenever the formatted string differs from
 * what was typed.
 */
package com.garlator.ksyunyiqian.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneEditText extends AppCompatEditText implements TextWatcher {

    public PhoneEditText(Context context) {
        super(context);
    }

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 去除手机号中的空白字符
     *
     * @param str
     * @return
     */
    private String removeWhitespace(String str) {
        String dest = "";
        if (str != null) {
            // \s* matches any whitespace run, so the alternatives after it add nothing. The empty
            // matches it also produces are replaced by "" and leave the text unchanged. A null
            // input returns "".
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * 获取手机号
     *
     * @return
     */
    public String getPhoneText() {
        return removeWhitespace(getText().toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
        // Null or empty text is left as it is.
        if (s == null) {
            return;
        }
        if (s.length() == 0) {
            return;
        }

        StringBuilder formatted = new StringBuilder();
        // A space is kept only where it already sits at index 3 or 8; spaces at any other position
        // are dropped.
        for(int i = 0; i < s.length(); i ++){
            // 第4位和第9位保留空格，其余位置跳过空格
            if (i != 3 && i != 8 && s.charAt(i) == ' ') {
                continue;
            }
            formatted.append(s.charAt(i));
            //如果当前是第4位或者第9位（可能有空格）判断当前是不是空格，不是的话，添加一个空格上去
            if (formatted.length() == 4 || formatted.length() == 9) {
                if (formatted.charAt(formatted.length() - 1) != ' ') {
                    formatted.insert(formatted.length()-1, ' ');
                }
            }
        }

        if (!TextUtils.isEmpty(formatted.toString().trim())) {
            if (!formatted.toString().equals(s.toString())) {
                // setText triggers onTextChanged again. That second pass produces the same string,
                // so the equals check above ends the recursion.
                setText(formatted.toString());
                // The cursor moves to the end because inserted spaces would otherwise leave it
                // misplaced.
                setSelection(formatted.length());
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
