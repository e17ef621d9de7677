/*
 * Implements a six-digit PIN entry pad with a twelve-key grid, six dot indicators, a title, a
 * cancel icon and a forget link. The constructor inflates the layout, binds the dots and the grid,
 * then builds the key list that the adapter reads from. Digit clicks append to the input string
 * and fill the dots in order, and the delete key removes the last digit. Reaching six digits
 * reports RESULT_SUBMIT with those digits. Cancel and forget clicks report their own codes with an
 * empty value through the same ResultCallback.
 */
package com.garlator.ksmkey.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garlator.ksmkey.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MKPinView extends RelativeLayout {

    /**
     * These are the result codes passed to ResultCallback.onResult; they unbox to its int
     * parameter.
     */
    public static final Integer RESULT_SUBMIT = 1;
    public static final Integer RESULT_CANCEL = 2;
    public static final Integer RESULT_FORGET = 3;

    private GridView keyboardView;
    private ArrayList<Map<String, String>> keyList;
    private ImageView[] passwordDots;
    private TextView titleView,forgetView;
    /**
     * Holds the digits typed so far, from zero to six characters; its length matches the number of
     * dots set to the gray point.
     */
    private String input ="";
    private ImageView cancelView;
    private ResultCallback resultCallback;
    Context context;

    public MKPinView(Context context) {
        this(context, null);
    }

    private void initKeyboard() {
        // Builds twelve keys in grid order. Positions 0 to 8 hold 1 to 9, position 9 is a blank
        // key, position 10 holds 0, and position 11 is the delete key with a blank label.
        int i = 1;
        while (i < 13) {
            Map<String, String> key = new HashMap<>();
            if (i < 10) {
                key.put("name", String.valueOf(i));
            }
            else if(i==10){
                key.put("name","");
            }else if (i == 12) {
                key.put("name", "");
            } else if (i == 11) {
                key.put("name", String.valueOf(0));
            }
            this.keyList.add(key);
            i++;
        }
        this.keyboardView.setAdapter(keyAdapter);
        this.keyboardView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Once six digits are held, every click is ignored, including delete, and input is
                // not cleared after submitting.
                if (input.length() < 6) {
                    // Position 9 is the blank key and position 11 is delete, so only digit keys
                    // append. For example, tapping position 10 as the third digit appends 0 and
                    // grays dot index 2.
                    if (position < 11 && position != 9) {
                        input += keyList.get(position).get("name");
                        passwordDots[input.length()-1].setImageResource(R.mipmap.mk_point_gray);

                        // Submission fires as soon as the sixth digit lands and passes the full
                        // six-character string.
                        if(input.length() == 6 && resultCallback != null){
                            resultCallback.onResult(RESULT_SUBMIT,input);
                        }
                    } else if (position == 11 && ! input.isEmpty()) {
                        // The dot is cleared before the string is trimmed, so the index still
                        // matches the old length. The isEmpty check keeps the index from reaching
                        // -1.
                        passwordDots[input.length()-1].setImageBitmap(null);
                        input = input.substring(0,input.length() - 1);
                    }
                }
            }
        });
    }

    public void setOnResultCallBack(ResultCallback callback){
        resultCallback = callback;
    }

    /**
     * The grid uses this adapter, which reads keyList on each call, so the keys added in
     * initKeyboard before setAdapter all appear.
     */
    BaseAdapter keyAdapter = new BaseAdapter() {
        public int getCount() {
            return keyList.size();
        }

        public Object getItem(int position) {
            return keyList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            KeyHolder viewHolder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.mk_layout_pin_item, null);
                viewHolder = new KeyHolder();
                viewHolder.keyText = (TextView) convertView.findViewById(R.id.key_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (KeyHolder) convertView.getTag();
            }
            viewHolder.keyText.setText(keyList.get(position).get("name"));
            // The blank key at position 9 is shown disabled. The delete key at position 11 gets
            // its own background and a back icon drawn above its empty label.
            if (position == 9) {
                viewHolder.keyText.setEnabled(false);
                viewHolder.keyText.setClickable(false);
            } else if (position == 11) {
                viewHolder.keyText.setBackgroundResource(R.drawable.mk_pin_key_del);
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.mipmap.mk_key_back);
                // setCompoundDrawables draws nothing without bounds, so they are set to the
                // drawable's minimum size.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                viewHolder.keyText.setCompoundDrawables(null, drawable, null, null);
            }
            return convertView;
        }
    };

    @SuppressLint({"ClickableViewAccessibility"})
    public MKPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The layout is inflated without a parent and attached at the end with addView.
        View view = View.inflate(context, R.layout.mk_layout_pin_view, null);
        this.keyList = new ArrayList<>();
        this.passwordDots = new ImageView[6];

        cancelView = (ImageView)view.findViewById(R.id.cancel_iv);
        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(resultCallback != null) resultCallback.onResult(RESULT_CANCEL,"");
            }
        });
        forgetView = (TextView)view.findViewById(R.id.forget_tv);
        forgetView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(resultCallback != null) resultCallback.onResult(RESULT_FORGET,"");
            }
        });
        this.titleView = (TextView) view.findViewById(R.id.title_tv);
        this.passwordDots[0] = (ImageView) view.findViewById(R.id.pass1_iv);
        this.passwordDots[1] = (ImageView) view.findViewById(R.id.pass2_iv);
        this.passwordDots[2] = (ImageView) view.findViewById(R.id.pass3_iv);
        this.passwordDots[3] = (ImageView) view.findViewById(R.id.pass4_iv);
        this.passwordDots[4] = (ImageView) view.findViewById(R.id.pass5_iv);
        this.passwordDots[5] = (ImageView) view.findViewById(R.id.pass6_iv);
        this.keyboardView = (GridView) view.findViewById(R.id.keyboard_gv);
        // swallow move events so the keypad grid does not scroll
        this.keyboardView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Other actions return false, so taps still reach the item click listener.
                return MotionEvent.ACTION_MOVE == event.getAction();
            }
        });
        // Must run after keyList, the dots and the grid are set up, because initKeyboard and its
        // click listener use all of them.
        initKeyboard();
        addView(view);
    }

    public void setTitle(String title){
        titleView.setText(title);
    }

    public interface ResultCallback{
        void onResult(int resultCode, String value);
    }

    private final class KeyHolder {
        TextView keyText;
    }

}
