/*
 * Builds the settings screen: every action row is wired to one click listener that opens an HTML
 * page, the login screen, a choice dialog or the update check. The font and text-size dialogs
 * write their choice to AppSettings, and the matching rows are refreshed by EventBus subscribers,
 * not by the dialogs. The subscriber is registered in onCreateView and unregistered in
 * onDestroyView, so events reach it only while the views exist. The account row is detached from
 * the layout but its reference is still kept current.
 */
package calrolin.ir.qamus.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Arrays;
import java.util.List;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.authenticate.AccountManager;
import calrolin.ir.qamus.app.authenticate.AuthenticateActivity;
import calrolin.ir.qamus.app.view.SettingItemView;
import calrolin.ir.qamus.service.WebApi;
import calrolin.ir.qamus.util.DialogUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends BaseFragment {

    private SettingItemView fontItem;
    private SettingItemView fontSizeItem;
    private SettingItemView accountItem;
    /**
     * Dispatches on the clicked view's id. The about rows open HtmlViewActivity with a bundled
     * asset page, and any id not listed shows the under-construction notice.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.action_account: {
                    startActivity(new Intent(getContext(), AuthenticateActivity.class));
                    break;
                }
                case R.id.action_font:
                    showFontDialog();
                    break;
                case R.id.action_font_size:
                    showFontSizeDialog();
                    break;
                case R.id.action_about_institute: {
                    startActivity(new Intent(getContext(), HtmlViewActivity.class)
                            .putExtra("url", "file:///android_asset/institute.html"));
                    break;
                }
                case R.id.action_about_author: {
                    startActivity(new Intent(getContext(), HtmlViewActivity.class)
                            .putExtra("url", "file:///android_asset/author.html"));
                    break;
                }
                case R.id.action_saiah_commemorate: {
                    startActivity(new Intent(getContext(), HtmlViewActivity.class)
                            .putExtra("url", "file:///android_asset/saiah.html"));
                    break;
                }
                case R.id.action_about_science: {
                    startActivity(new Intent(getContext(), HtmlViewActivity.class)
                            .putExtra("url", "file:///android_asset/about_science.html"));
                    break;
                }
                case R.id.action_about_app: {
                    startActivity(new Intent(getContext(), HtmlViewActivity.class)
                            .putExtra("url", "file:///android_asset/about.html"));
                    break;
                }
                case R.id.action_update: {
                    AppUpdater.getInstance().checkForUpdate(getActivity(), true);
                    break;
                }
                default: {
                    ProjApp.showUnderConstruction();
                }
            }
        }
    };

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);

        root.findViewById(R.id.action_account).setOnClickListener(clickListener);

        accountItem = root.findViewById(R.id.action_account);
        accountItem.setOnClickListener(clickListener);

        // The account section and its row are removed from the layout, so they are not shown, but
        // accountItem still points to the row, and updateAccountItem and the user-change event
        // keep updating it.
        root.removeView(root.findViewById(R.id.setting_account));
        root.removeView(accountItem);

        root.findViewById(R.id.setting_display).setVisibility(View.GONE);

        fontItem = root.findViewById(R.id.action_font);
        // Shows the current value with toString, the same text the change events set later.
        fontItem.setValue(AppSettings.getInstance().getTextFont().toString());
        fontItem.setOnClickListener(clickListener);

        fontSizeItem = root.findViewById(R.id.action_font_size);
        fontSizeItem.setValue(AppSettings.getInstance().getTextSize().toString());
        fontSizeItem.setOnClickListener(clickListener);

        root.findViewById(R.id.action_font_size).setOnClickListener(clickListener);
        root.findViewById(R.id.action_about_institute).setOnClickListener(clickListener);
        root.findViewById(R.id.action_about_author).setOnClickListener(clickListener);
        root.findViewById(R.id.action_saiah_commemorate).setOnClickListener(clickListener);
        root.findViewById(R.id.action_about_science).setOnClickListener(clickListener);
        root.findViewById(R.id.action_about_app).setOnClickListener(clickListener);
        root.findViewById(R.id.action_update).setOnClickListener(clickListener);

        // Must run after accountItem is assigned, because it dereferences that field.
        updateAccountItem();

        // Paired with the unregister in onDestroyView, so each new view registers only once.
        EventBus.getDefault().register(eventReceiver);

        return root;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        EventBus.getDefault().unregister(eventReceiver);
    }

    private void showFontDialog() {

        // Items are the enum values in declaration order; indexOf gives the preselected position,
        // and the chosen index maps back through the same list.
        final List<AppSettings.FontFamily> fonts = Arrays.asList(AppSettings.FontFamily.values());

        int current = fonts.indexOf(AppSettings.getInstance().getTextFont());

        new MaterialDialog.Builder(getContext())
                .titleGravity(GravityEnum.START)
                .items(fonts)
                .itemsCallbackSingleChoice(current, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence s) {

                        // Only the setting is written here; the row text follows the
                        // FontChangedEvent subscriber.
                        AppSettings.getInstance().setTextFont(fonts.get(i));
                        return true;
                    }
                })
                .itemsGravity(GravityEnum.END)
                .positiveText(R.string.action_ok)
                .negativeText(R.string.action_cancel)
                .typeface(AppFont.MEDIUM.getTypeface(), AppFont.REGUlAR.getTypeface())
                .cancelable(false)
                .build()
                .show();
    }

    /**
     * Works like showFontDialog, over the TextSize values, and the TextSizeChangedEvent subscriber
     * updates the row.
     */
    private void showFontSizeDialog() {

        final List<AppSettings.TextSize> sizes = Arrays.asList(AppSettings.TextSize.values());

        int current = sizes.indexOf(AppSettings.getInstance().getTextSize());

        new MaterialDialog.Builder(getContext())
                .titleGravity(GravityEnum.START)
                .items(sizes)
                .itemsCallbackSingleChoice(current, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence s) {

                        AppSettings.getInstance().setTextSize(sizes.get(i));
                        return true;
                    }
                })
                .itemsGravity(GravityEnum.END)
                .positiveText(R.string.action_ok)
                .negativeText(R.string.action_cancel)
                .typeface(AppFont.MEDIUM.getTypeface(), AppFont.REGUlAR.getTypeface())
                .cancelable(false)
                .build()
                .show();
    }

    /**
     * ThreadMode.MAIN delivers each event on the UI thread, so the row views are changed there
     * whichever thread posts.
     */
    private Object eventReceiver = new Object() {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(AppSettings.FontChangedEvent event) {
            fontItem.setValue(event.getFont().toString());
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(AppSettings.TextSizeChangedEvent event) {
            fontSizeItem.setValue(event.getSize().toString());
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(AccountManager.UserChangeEvent event) {
            updateAccountItem();
        }
    };

    /**
     * Logged in: the row shows the alias, gets a logout icon, and the row itself stops reacting to
     * taps. Logged out: the title, value and icon are reset, and the shared click handler is
     * restored.
     */
    private void updateAccountItem() {

        if(AccountManager.getInstance().isLoggedIn()) {

            final WebApi.User user = AccountManager.getInstance().getUserInfo();

            accountItem.setTitle(user.getAliasName());
            accountItem.setMenu(ContextCompat.getDrawable(getContext(), R.drawable.ic_logout), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showConfirmDialog(getContext(), R.string.message_logout_confirm, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            // Only the positive button logs out; any other button just closes the
                            // dialog.
                            switch (which) {
                                case POSITIVE:
                                    AccountManager.getInstance().logout();
                                    break;
                            }
                        }
                    });
                }
            });


            accountItem.setOnClickListener(null);
            accountItem.setClickable(false);

        } else {
            accountItem.setTitle(getString(R.string.login));
            accountItem.setValue(null);
            accountItem.setMenu(null, null);

            // The id is reset so the shared listener's switch sends the tap to the login screen.
            accountItem.setId(R.id.action_account);
            accountItem.setOnClickListener(clickListener);
        }
    }
}
