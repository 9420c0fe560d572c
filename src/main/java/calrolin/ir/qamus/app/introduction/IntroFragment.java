/*
 * Builds one intro page view from an IntroPage passed through the fragment arguments. newInstance
 * stores the page under the key "intro", and onCreateView reads it back to show the page's image
 * tinted white above the page's text.
 */
package calrolin.ir.qamus.app.introduction;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldevio.commons.text.ArabicText;

import calrolin.ir.almonjed.R;

public class IntroFragment extends Fragment {

    public static IntroFragment newInstance(IntroPage page) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putSerializable("intro", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The arguments are only set by newInstance, so the fragment must be created through it
        // for this read to find a page.
        IntroPage page = (IntroPage) getArguments().getSerializable("intro");
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        ImageView icon = (ImageView) view.findViewById(R.id.img_icon);
        icon.setColorFilter(Color.WHITE);
        icon.setImageDrawable(page.getImage(getContext()));
        TextView text = (TextView) view.findViewById(R.id.txt_message);
        // The page text is turned into a String and passed through ArabicText.applyDirection
        // before it is shown.
        text.setText(ArabicText.applyDirection(page.getText(getContext()).toString(), -1));
        return view;
    }
}
