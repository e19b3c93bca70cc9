/*
 * Compound button view that inflates a layout holding an icon and a title, then styles both from
 * custom XML attributes along with the view's own background. It only has the XML constructor, so
 * it is built from layout files.
 */
package voiceapp.freakface.control.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import voiceapp.freakface.R;

public class TextImageButton extends LinearLayout {

    public TextImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attaches the inflated children to this view, which is why the findViewById calls below
        // can find them.
        LayoutInflater.from(context).inflate(R.layout.btn_text_image, this);

        ImageView imgIcon = findViewById(R.id.img_icon);
        TextView textTitle = findViewById(R.id.text_title);

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.TextImageButton);

        setBackground(styledAttributes.getDrawable(R.styleable.TextImageButton_tib_background));

        imgIcon.setImageDrawable(styledAttributes.getDrawable(R.styleable.TextImageButton_tib_icon));
        // A missing tint defaults to transparent; with the default SRC_ATOP mode of
        // setColorFilter, that leaves the icon unchanged.
        imgIcon.setColorFilter(styledAttributes.getColor(R.styleable.TextImageButton_tib_icon_tint, Color.TRANSPARENT));
        ViewGroup.LayoutParams imgParams = imgIcon.getLayoutParams();
        imgParams.width = LayoutParams.WRAP_CONTENT;
        // Only the height can be set; a missing size leaves WRAP_CONTENT, and the width always
        // wraps, so the drawable's aspect ratio decides it.
        imgParams.height = styledAttributes.getDimensionPixelSize(R.styleable.TextImageButton_tib_icon_size, LayoutParams.WRAP_CONTENT);
        imgIcon.setLayoutParams(imgParams);

        textTitle.setText(styledAttributes.getText(R.styleable.TextImageButton_tib_text));
        textTitle.setTextColor(styledAttributes.getColor(R.styleable.TextImageButton_tib_text_color, Color.TRANSPARENT));
        // The attribute is read as whole pixels and passed with COMPLEX_UNIT_PX so it is not
        // scaled twice; a missing size gives 0 px text.
        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, styledAttributes.getDimensionPixelSize(R.styleable.TextImageButton_tib_text_size, 0));

        // Must run after every read above, because the TypedArray cannot be used once recycled.
        styledAttributes.recycle();
    }
}
