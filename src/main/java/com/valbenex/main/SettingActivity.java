/*
 * Lists and edits the connected device's menu settings through its HTTP property interface. Each
 * resume starts a heartbeat and a two-step load: loadCameraMenuList parses the menu definitions
 * into cameraMenu, then loadMenuActiveState reads the current values into menuActiveState and, on
 * the main thread, shows the matching rows and tags their TextViews with the menu id and item
 * list. Tapping a tagged value opens a picker, and setMenuState sends the choice; the view's text
 * changes only after the device answers with a reply containing 0 and OK. Format, reset and Wi-Fi
 * password changes go through a confirm or input dialog first, and a password change is followed
 * by resetWifi. Requests run on the io scheduler, results arrive on the main thread, and one
 * shared progress dialog stays up across each chain.
 */
package com.valbenex.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.valbenex.R;
import com.valbenex.base.BaseConnectableActivity;
import com.valbenex.constant.MenuConstant;
import com.valbenex.constant.UrlConstant;
import com.valbenex.dialog.ConfirmDialog;
import com.valbenex.dialog.InputDialog;
import com.valbenex.dialog.ProgressDialog;
import com.valbenex.entity.MSCamera;
import com.valbenex.model.NetClient;
import com.valbenex.utils.ParseUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

/**
 * deviceStateSP, addDisposable, the playback flag and the notification callbacks overridden at the
 * end are inherited from BaseConnectableActivity.
 */
public class SettingActivity extends BaseConnectableActivity {
  private static final String TAG = SettingActivity.class.getSimpleName();

  /**
   * Keys for View.setTag(int, Object), which Android requires to be resource ids.
   * loadMenuActiveState stores the menu id under the first key and the item list under the second,
   * and the click listener reads both back.
   */
  private static final int VIEW_TAG_ID = R.id.view_tag_id;
  private static final int VIEW_TAG_ITEMS = R.id.view_tag_items;

  /**
   * Action codes that showConfirmDialog hands to its confirm listener to choose between
   * formatSDCard and systemReset.
   */
  private final int FORMAT_SD_CARD = 0;
  private final int SYSTEM_RESET = 1;

  /**
   * A single dialog reused by every request: each chain shows it in onStart, and the last step of
   * that chain dismisses it.
   */
  private ProgressDialog progressDialog = null;
  /**
   * Format, reset and Wi-Fi requests: they run on when the screen pauses, and are dropped only
   * when it is destroyed.
   */
  private final CompositeDisposable pendingRequests = new CompositeDisposable();
  /**
   * Written by loadCameraMenuList on an io thread and read in loadMenuActiveState's onComplete on
   * the main thread. The second request is subscribed only after the first completes, so the write
   * always comes first.
   */
  private MSCamera cameraMenu = null;
  /**
   * Maps an upper-cased menu id to its upper-cased current value, e.g. GSENSOR to LEVEL1, so every
   * lookup upper-cases menu.getId() first.
   */
  private Map<String, String> menuActiveState = new HashMap<>();
  /**
   * Replaced by a new picker on every tap, so it refers only to the last one built.
   */
  private OptionsPickerView<String> itemOptionView = null;
  private String sdInfo = "";
  private String versionInfo = "";

  private ConfirmDialog confirmDialog = null;
  private InputDialog inputDialog = null;

  private RelativeLayout rlSyncTime;
  private RelativeLayout rlVideoRes;
  private RelativeLayout rlLoopRec;
  private RelativeLayout rlGsensor;
  private RelativeLayout rlParkingMonitor;
  private RelativeLayout rlMic;
  private RelativeLayout rlAccOffTime;
  private RelativeLayout rlFlicker;
  private RelativeLayout rlSdInfo;
  private RelativeLayout rlFormatSDCard;
  private RelativeLayout rlReset;
  private RelativeLayout rlDeviceVersion;
  private RelativeLayout rlWb;
  private RelativeLayout rlUpsideDown;
  private RelativeLayout rlSpotMeter;
  private RelativeLayout rlQShot;
  private RelativeLayout rlSoundIndicator;
  private RelativeLayout rlPowerSave;
  private RelativeLayout rlTvSystem;
  private RelativeLayout rlUIMode;
  private RelativeLayout rlBootupMode;
  private RelativeLayout rlChangeWifiPwd;

  private TextView tvSyncTime;
  private TextView tvVideoRes;
  private TextView tvLoopRec;
  private TextView tvGsensor;
  private TextView tvParkingMonitor;
  private TextView tvMic;
  private TextView tvAccOffTime;
  private TextView tvFlicker;
  private TextView tvSdInfo;
  private TextView tvFormatSDCard;
  private TextView tvReset;
  private TextView tvDeviceVersion;
  private TextView tvWb;
  private TextView tvUpsideDown;
  private TextView tvSpotMeter;
  private TextView tvQShot;
  private TextView tvSoundIndicator;
  private TextView tvPowerSave;
  private TextView tvTvSystem;
  private TextView tvUIMode;
  private TextView tvBootupMode;
  private TextView tvChangeWifiPwd;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setting);
    initTitleBar(getString(R.string.ae_camera_manager));
    initViews();
  }

  /**
   * Runs on every return to the screen, so the menu and its values are fetched again and another
   * heartbeat is started each time; a delay of 0 fetches at once.
   */
  @Override
  protected void onResume() {
    super.onResume();
    initHeartbeat();
    loadCameraMenuList(0);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * After dispose, the CompositeDisposable also disposes any observer that is added to it later.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    pendingRequests.dispose();
  }

  /**
   * Only the value TextViews and the format, reset and password rows get the click listener; the
   * remaining rows are only shown or hidden by loadMenuActiveState.
   */
  private void initViews() {
    rlVideoRes = findViewById(R.id.rl_rec_resolution);
    rlLoopRec = findViewById(R.id.rl_loop_rec);
    rlGsensor = findViewById(R.id.rl_gsensor);
    rlParkingMonitor = findViewById(R.id.rl_parking_monitor);
    rlMic = findViewById(R.id.rl_mic);
    rlAccOffTime = findViewById(R.id.rl_acc_off);
    rlFlicker = findViewById(R.id.rl_flicker);
    rlSyncTime = findViewById(R.id.rl_sync_time);
    rlSdInfo = findViewById(R.id.rl_sd_info);
    rlFormatSDCard = findViewById(R.id.rl_sd_format);
    rlReset = findViewById(R.id.rl_reset);
    rlChangeWifiPwd = findViewById(R.id.rl_change_wifi_pwd);
    rlDeviceVersion = findViewById(R.id.rl_device_version);
    rlWb = findViewById(R.id.rl_white_balance);
    rlUpsideDown = findViewById(R.id.rl_upsidedown);
    rlSpotMeter = findViewById(R.id.rl_spot_meter);
    rlQShot = findViewById(R.id.rl_q_shot);
    rlSoundIndicator = findViewById(R.id.rl_sound_indicator);
    rlPowerSave = findViewById(R.id.rl_power_saving);
    rlTvSystem = findViewById(R.id.rl_tv_mode);
    rlUIMode = findViewById(R.id.rl_ui_mode);
    rlBootupMode = findViewById(R.id.rl_bootup_mode);

    tvVideoRes = findViewById(R.id.tv_rec_resolution);
    tvLoopRec = findViewById(R.id.tv_loop_rec);
    tvGsensor = findViewById(R.id.tv_gsensor);
    tvParkingMonitor = findViewById(R.id.tv_parking_monitor);
    tvMic = findViewById(R.id.tv_mic);
    tvAccOffTime = findViewById(R.id.tv_acc_off);
    tvFlicker = findViewById(R.id.tv_flicker);
    tvSyncTime = findViewById(R.id.tv_sync_time);
    tvSdInfo = findViewById(R.id.tv_sd_info);
    tvFormatSDCard = findViewById(R.id.tv_sd_format);
    tvReset = findViewById(R.id.tv_reset);
    tvChangeWifiPwd = findViewById(R.id.tv_change_wifi_pwd);
    tvDeviceVersion = findViewById(R.id.tv_device_version);
    tvWb = findViewById(R.id.tv_white_balance);
    tvUpsideDown = findViewById(R.id.tv_upsidedown);
    tvSpotMeter = findViewById(R.id.tv_spot_meter);
    tvQShot = findViewById(R.id.tv_q_shot);
    tvSoundIndicator = findViewById(R.id.tv_sound_indicator);
    tvPowerSave = findViewById(R.id.tv_power_saving);
    tvTvSystem = findViewById(R.id.tv_tv_mode);
    tvUIMode = findViewById(R.id.tv_ui_mode);
    tvBootupMode = findViewById(R.id.tv_bootup_mode);

    tvVideoRes.setOnClickListener(onClickListener);
    tvLoopRec.setOnClickListener(onClickListener);
    tvGsensor.setOnClickListener(onClickListener);
    tvParkingMonitor.setOnClickListener(onClickListener);
    tvMic.setOnClickListener(onClickListener);
    tvAccOffTime.setOnClickListener(onClickListener);
    tvFlicker.setOnClickListener(onClickListener);
    rlFormatSDCard.setOnClickListener(onClickListener);
    rlReset.setOnClickListener(onClickListener);
    rlChangeWifiPwd.setOnClickListener(onClickListener);
    tvWb.setOnClickListener(onClickListener);
    tvUpsideDown.setOnClickListener(onClickListener);
    tvSpotMeter.setOnClickListener(onClickListener);
    tvQShot.setOnClickListener(onClickListener);
    tvSoundIndicator.setOnClickListener(onClickListener);
    tvPowerSave.setOnClickListener(onClickListener);
    tvTvSystem.setOnClickListener(onClickListener);
    tvUIMode.setOnClickListener(onClickListener);
    tvBootupMode.setOnClickListener(onClickListener);
  }

  /**
   * Routes taps on the three action rows to their dialogs and taps on value TextViews to the
   * picker.
   */
  private View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (v.getId() == R.id.rl_rec_resolution
          || v.getId() == R.id.rl_sync_time
          || v.getId() == R.id.rl_sd_info) {
        return;
      }

      if (v.getId() == R.id.rl_sd_format) {
        showConfirmDialog(FORMAT_SD_CARD, R.string.ae_tips_format_sdcard);
        return;
      }
      if (v.getId() == R.id.rl_reset) {
        showConfirmDialog(SYSTEM_RESET, R.string.ae_tips_system_reset);
        return;
      }

      if (v.getId() == R.id.rl_change_wifi_pwd) {
        showInputDialog();
        return;
      }

      // Only registered TextViews get this far, because the three rows that also have the listener
      // return above, so the TextView cast holds. Before loadMenuActiveState has tagged a view, or
      // for tvVideoRes whose item list is null, the check below returns without a picker.
      String id = (String) v.getTag(VIEW_TAG_ID);
      List<MSCamera.MSItem> items = (List<MSCamera.MSItem>) v.getTag(VIEW_TAG_ITEMS);
      String value = ((TextView) v).getText().toString();
      if (items == null || items.isEmpty() || TextUtils.isEmpty(value)) {
        return;
      }

      showOptionView(v, id, items, value);
    }
  };

  /**
   * Lists each item's id and preselects the one equal to the current text, ignoring case. With
   * items ON, OFF and text off, sel ends as 1; if nothing matches, index 0 stays selected.
   */
  private void showOptionView(View view, String id, List<MSCamera.MSItem> items, String value) {
    itemOptionView = null;
    itemOptionView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
      @Override
      public void onOptionsSelect(int options1, int options2, int options3, View v) {
        // options1 indexes items directly because strings was filled in the same order.
        setMenuState(view, id, items.get(options1).getId());
      }
    }).build();
    List<String> strings = new ArrayList<>();
    int sel = 0;
    for (int i = 0; i < items.size(); i++) {
      strings.add(items.get(i).getId());
      if (items.get(i).getId().equalsIgnoreCase(value)) {
        sel = i;
      }
    }
    itemOptionView.setTitleText("参数设置");
    itemOptionView.setPicker(strings);
    itemOptionView.setSelectOptions(sel);
    itemOptionView.show();
  }

  /**
   * Creates the dialog on first use and only retitles it afterwards, so the steps of a chain just
   * change its text.
   */
  private void showProgressDialog(int resId) {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this);
      progressDialog.setTitle(resId);
    } else {
      progressDialog.setTitle(resId);
    }
    progressDialog.show();
  }

  /**
   * Does nothing if no dialog exists yet or it is already hidden, so every error and completion
   * path can call it.
   */
  private void dismissProgressDialog() {
    if (progressDialog == null) {
      return;
    }

    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  /**
   * Title and cancel handler are set once, when the dialog is built; later calls only change the
   * text.
   */
  private void showConfirmDialog(int action, int contentResId) {
    if (confirmDialog == null) {
      confirmDialog = new ConfirmDialog(this);
      confirmDialog.setTitle(R.string.ae_dialog_title_alert);
      confirmDialog.setContent(contentResId);
      confirmDialog.setCancelListener(view -> {
        if (confirmDialog != null) {
          confirmDialog.dismiss();
        }
      });
    } else {
      confirmDialog.setContent(contentResId);
    }
    // Set again on each call so the listener captures the current action; the dialog closes before
    // the request starts.
    confirmDialog.setConfirmListener(view -> {
      if (confirmDialog != null) {
        confirmDialog.dismiss();
      }
      if (action == FORMAT_SD_CARD) {
        formatSDCard();
      } else if (action == SYSTEM_RESET) {
        systemReset();
      }
    });

    confirmDialog.show();
  }

  private void showInputDialog() {
    if (inputDialog == null) {
      inputDialog = new InputDialog(this);
      inputDialog.setCancelListener(view -> {
        if (inputDialog != null) {
          inputDialog.dismiss();
        }
      });
    }
    inputDialog.setConfirmListener(view -> {
      if (inputDialog == null) {
        return;
      }

      String pwd = inputDialog.getInput();
      // A short or empty input keeps the dialog open with a toast; only 8 or more characters close
      // it and go on to changeWifiPwd.
      if (TextUtils.isEmpty(pwd) || pwd.length() < 8) {
        Toast.makeText(this, R.string.ae_change_wifi_pwd_tip_too_short, Toast.LENGTH_SHORT).show();
        return;
      }
      inputDialog.dismiss();

      Log.e(TAG, "new wifi password entered");

      changeWifiPwd(pwd);
    });

    inputDialog.show();
  }

  // 进入回放模式
  private void enterPlaybackMode() {
    // Sends set Playback=enter. A reply containing both 0 and OK counts as success and is stored
    // through setPlaybackMode.
    Map<String, String> params = new HashMap<>();
    params.put("value", "enter");
    DisposableObserver<Boolean> disposable = new DisposableObserver<Boolean>() {
      @Override
      protected void onStart() {
        super.onStart();
        showProgressDialog(R.string.ae_get_device_menu);
      }

      @Override
      public void onNext(Boolean aBoolean) {
        setPlaybackMode(aBoolean);
      }

      @Override
      public void onError(Throwable e) {
        // A failed request also clears the playback flag, so nothing later reads an old true.
        setPlaybackMode(false);
        dismissProgressDialog();
      }

      @Override
      public void onComplete() {
        // On success the menu load follows, and the progress dialog from onStart stays up until
        // loadMenuActiveState closes it; otherwise it is closed here.
        if (isPlaybackMode()) {
          loadCameraMenuList(0);
        } else {
          dismissProgressDialog();
        }
      }
    };
    addDisposable(disposable);

    Observable<Boolean> observable = NetClient.getInstance().getProtocol()
        .property(UrlConstant.BASE_URL, "set", "Playback", params)
        .map(responseBody -> {
          String result = responseBody.string();
          Log.e(TAG, "enter playback mode result: " + result);
          return !TextUtils.isEmpty(result) && result.contains("0") && result.contains("OK");
        });
    observable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(disposable);
  }

  /**
   * First step of the load chain. It shows the progress dialog and, on completion, starts
   * loadMenuActiveState, which is the step that dismisses that dialog.
   */
  private void loadCameraMenuList(int delay) {
    DisposableObserver<Boolean> disposable = new DisposableObserver<Boolean>() {
      @Override
      protected void onStart() {
        super.onStart();
        showProgressDialog(R.string.ae_get_device_menu);
      }

      @Override
      public void onNext(Boolean aBoolean) {

      }

      @Override
      public void onError(Throwable e) {
        dismissProgressDialog();
      }

      @Override
      public void onComplete() {
        loadMenuActiveState();
      }
    };
    addDisposable(disposable);

    // delay holds the reply for that many milliseconds before parsing; systemReset passes 500,
    // onResume passes 0.
    Observable<Boolean> observable = NetClient.getInstance().getProtocol()
        .get(UrlConstant.CAMERA_MENU_LIST)
        .delay(delay, TimeUnit.MILLISECONDS)
        .map(responseBody -> {
          String result = responseBody.string();
          Log.e(TAG, "get camera menu list result: " + result);
          // An empty body becomes an error, so onError closes the dialog instead of the chain
          // going on to loadMenuActiveState.
          if (TextUtils.isEmpty(result)) {
            throw new Exception();
          }
          cameraMenu = ParseUtil.getInstance().parse(result, MSCamera.class);
          if (cameraMenu != null && cameraMenu.getMenus() != null) {
            List<MSCamera.MSMenu> menus = cameraMenu.getMenus();
            Iterator<MSCamera.MSMenu> iterator = menus.iterator();
            while (iterator.hasNext()) {
              MSCamera.MSMenu menu = iterator.next();
              // Any Videores entry sent by the device is removed here and replaced by the fixed
              // entry appended after the loop.
              if ("Videores".equalsIgnoreCase(menu.getId())) {
                iterator.remove();
                continue;
              }

              // A single ON/OFF item gets its counterpart so the picker offers both
              List<MSCamera.MSItem> items = menu.getItems();
              if (items != null && !items.isEmpty()) {
                // With only ON, OFF is appended; with only OFF, ON is inserted at index 0, so
                // either way the list reads ON, OFF. Other single items and longer lists stay as
                // sent.
                if (items.size() == 1) {
                  if (items.get(0).getId().equalsIgnoreCase("ON")) {
                    items.add(new MSCamera.MSItem("OFF", "Off"));
                  } else if (items.get(0).getId().equalsIgnoreCase("OFF")) {
                    items.add(0, new MSCamera.MSItem("ON", "On"));
                  }
                }
              }
            }

            // This entry has no items, so loadMenuActiveState gives it a fixed text, and a tap on
            // it stops at the null item-list check.
            MSCamera.MSMenu videoRes = new MSCamera.MSMenu();
            videoRes.setTitle("Videores");
            videoRes.setId("Videores");
            videoRes.setItems(null);
            cameraMenu.getMenus().add(videoRes);
          }
          return true;
        });
    observable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(disposable);
  }

  /**
   * Maps the card state to a localized label, ignoring case; null, empty or any other text gives
   * the unknown label. It receives upper-cased values from menuActiveState and raw values from
   * notifications.
   */
  private String getSDState(String state) {
    if (TextUtils.isEmpty(state)) {
      return getString(R.string.ae_card_unknown);
    }

    if ("Normal".equalsIgnoreCase(state)) {
      return getString(R.string.ae_card_normal);
    }
    if ("None".equalsIgnoreCase(state)) {
      return getString(R.string.ae_card_none);
    }
    if ("Error".equalsIgnoreCase(state)) {
      return getString(R.string.ae_card_error);
    }

    return getString(R.string.ae_card_unknown);
  }

  /**
   * Second step of the load chain: fetches every Camera.Menu.* value into menuActiveState, then
   * shows rows for the menus in cameraMenu on the main thread.
   */
  private void loadMenuActiveState() {
    DisposableObserver<Boolean> disposable = new DisposableObserver<Boolean>() {
      @Override
      public void onNext(Boolean aBoolean) {

      }

      @Override
      public void onError(Throwable e) {
        dismissProgressDialog();
      }

      @Override
      public void onComplete() {
        // The emitted boolean is not read here. A reply that fails the 0/OK check leaves
        // menuActiveState as it was, so the map is empty only if nothing has been parsed yet, and
        // then no row changes.
        dismissProgressDialog();
        if (cameraMenu == null) {
          return;
        }
        if (menuActiveState.isEmpty()) {
          return;
        }

        List<MSCamera.MSMenu> menus = cameraMenu.getMenus();
        if (menus == null || menus.isEmpty()) {
          return;
        }

        // Shown whenever cameraMenu has at least one menu and some values were parsed.
        rlChangeWifiPwd.setVisibility(View.VISIBLE);
        for (MSCamera.MSMenu menu : menus) {
          // These five ids are matched ignoring case and need no item list. SDInfo and Version set
          // their text only when a value was reported; otherwise the row appears with its previous
          // text.
          if (menu.getId().equalsIgnoreCase("Videores")) {
            rlVideoRes.setVisibility(View.VISIBLE);
            tvVideoRes.setText("1080P");
            tvVideoRes.setTag(VIEW_TAG_ID, "Videores");
            tvVideoRes.setTag(VIEW_TAG_ITEMS, null);
            continue;
          }
          if (menu.getId().equalsIgnoreCase("SDInfo")) {
            rlSdInfo.setVisibility(View.VISIBLE);
            if (menuActiveState.containsKey(menu.getId().toUpperCase())) {
              tvSdInfo.setText(getSDState(menuActiveState.get(menu.getId().toUpperCase())));
            }
            continue;
          }
          if (menu.getId().equalsIgnoreCase("SDFormat")) {
            rlFormatSDCard.setVisibility(View.VISIBLE);
            continue;
          }
          if (menu.getId().equalsIgnoreCase("SystemReset")) {
            rlReset.setVisibility(View.VISIBLE);
            continue;
          }
          if (menu.getId().equalsIgnoreCase("Version")) {
            rlDeviceVersion.setVisibility(View.VISIBLE);
            if (menuActiveState.containsKey(menu.getId().toUpperCase())) {
              tvDeviceVersion.setText(menuActiveState.get(menu.getId().toUpperCase()));
            }
            continue;
          }

          // Any other menu needs a non-empty item list and a current value equal, ignoring case,
          // to one item id. The switch compares ids exactly, so a menu sent as gsensor would not
          // match GSensor. Example: GSensor with items OFF, LEVEL1 and state GSENSOR=LEVEL1 shows
          // LEVEL1 and tags tvGsensor with its id and items.
          List<MSCamera.MSItem> items = menu.getItems();
          if (items != null && !items.isEmpty()) {
            if (menuActiveState.containsKey(menu.getId().toUpperCase())) {
              String value = menuActiveState.get(menu.getId().toUpperCase());
              for (MSCamera.MSItem item : items) {
                if (!TextUtils.isEmpty(value) && value.equalsIgnoreCase(item.getId())) {
                  switch (menu.getId()) {
                    case "LoopingVideo":
                      rlLoopRec.setVisibility(View.VISIBLE);
                      tvLoopRec.setText(value);
                      tvLoopRec.setTag(VIEW_TAG_ID, "LoopingVideo");
                      tvLoopRec.setTag(VIEW_TAG_ITEMS, items);
                      break;
                    case "GSensor":
                      rlGsensor.setVisibility(View.VISIBLE);
                      tvGsensor.setText(value);
                      tvGsensor.setTag(VIEW_TAG_ID, "GSensor");
                      tvGsensor.setTag(VIEW_TAG_ITEMS, items);
                      break;
                    case "ParkingMonitor":
                      rlParkingMonitor.setVisibility(View.VISIBLE);
                      tvParkingMonitor.setText(value);
                      tvParkingMonitor.setTag(VIEW_TAG_ID, "ParkingMonitor");
                      tvParkingMonitor.setTag(VIEW_TAG_ITEMS, items);
                      break;
                    case "MicSwitch":
                      rlMic.setVisibility(View.VISIBLE);
                      tvMic.setText(value);
                      tvMic.setTag(VIEW_TAG_ID, "MicSwitch");
                      tvMic.setTag(VIEW_TAG_ITEMS, items);
                      break;
                    case "ACCOffTime":
                      rlAccOffTime.setVisibility(View.VISIBLE);
                      tvAccOffTime.setText(value);
                      tvAccOffTime.setTag(VIEW_TAG_ID, "ACCOffTime");
                      tvAccOffTime.setTag(VIEW_TAG_ITEMS, items);
                      break;
                    case "Flicker":
                      rlFlicker.setVisibility(View.VISIBLE);
                      tvFlicker.setText(value);
                      tvFlicker.setTag(VIEW_TAG_ID, "Flicker");
                      tvFlicker.setTag(VIEW_TAG_ITEMS, items);
                      break;
                    default:
                      break;
                  }
                }
              }
            }
          }
        }
      }
    };
    addDisposable(disposable);

    Observable<Boolean> observable = NetClient.getInstance().getProtocol()
        .property(UrlConstant.BASE_URL, "get", "Camera.Menu.*", Collections.emptyMap())
        .map(responseBody -> {
          String result = responseBody.string();
          // A reply lacking 0 or OK emits false and leaves menuActiveState untouched.
          if (TextUtils.isEmpty(result) || !result.contains("0") || !result.contains("OK")) {
            return false;
          }

          Log.e(TAG, "get camera menu active state result: " + result);
          // Strips the status header and the key prefix:
          // 0\nOK\nCamera.Menu.GSensor=Level1\nCamera.Menu.SDInfo=Normal\n becomes
          // GSensor=Level1\nSDInfo=Normal\n, which fills GSENSOR to LEVEL1 and SDINFO to NORMAL.
          result = result.replace("0\nOK\n", "").replace("Camera.Menu.", "");

          // Each line is a KEY=VALUE pair
          String[] tokens = result.split("\n");
          // Cleared and refilled on the io thread before onComplete reads it on the main thread. A
          // line without exactly one equals sign, such as a blank line or a value that itself
          // contains =, is skipped.
          menuActiveState.clear();
          for (String token : tokens) {
            String[] pair = token.split("=");
            if (pair.length == 2) {
              menuActiveState.put(pair[0].toUpperCase(), pair[1].toUpperCase());
            }
          }
          return true;
        });
    observable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(disposable);
  }

  /**
   * Sends one property set for the picked item id. The text written back on success is also what
   * showOptionView preselects on the next tap.
   */
  private void setMenuState(View view, String id, String value) {
    DisposableObserver<Boolean> disposable = new MenuStateSetObserver(view, value);
    addDisposable(disposable);

    Map<String, String> params = new HashMap<>();
    params.put("value", value);
    Observable<Boolean> observable = NetClient.getInstance().getProtocol()
        .property(UrlConstant.BASE_URL, "set", id, params)
        .map(responseBody -> {
          String result = responseBody.string();
          Log.e(TAG, String.format("set menu value: %s for id: %s result: %s", value, id, result));
          return !TextUtils.isEmpty(result) && result.contains("0") && result.contains("OK");
        });
    observable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(disposable);
  }

  /**
   * result stays false unless onNext delivers true, so completing without a value reports failure.
   * targetView is cleared on both end paths, so the observer stops holding the view.
   */
  private class MenuStateSetObserver extends DisposableObserver<Boolean> {
    private boolean result;
    private View targetView;
    private String value;

    MenuStateSetObserver(View targetView, String value) {
      this.targetView = targetView;
      this.value = value;
    }

    @Override
    protected void onStart() {
      super.onStart();
      showProgressDialog(R.string.ae_set_menu);
    }

    @Override
    public void onNext(Boolean aBoolean) {
      result = aBoolean;
    }

    @Override
    public void onError(Throwable e) {
      targetView = null;
      dismissProgressDialog();
      Toast.makeText(SettingActivity.this, R.string.ae_tips_set_fail, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onComplete() {
      dismissProgressDialog();
      Toast.makeText(SettingActivity.this, result ? R.string.ae_tips_set_ok : R.string.ae_tips_set_fail,
          Toast.LENGTH_SHORT).show();
      // Only a TextView target gets the new value; the text is the item id as picked, not
      // upper-cased.
      if (result && targetView != null) {
        if (targetView instanceof TextView) {
          ((TextView) targetView).setText(value);
        }
      }
      targetView = null;
    }
  }

  /**
   * Sends SDFormat=FORMAT. An empty reply is an error, a 0/OK reply is success, and anything else
   * reports failure. The observer goes into pendingRequests rather than through addDisposable.
   */
  private void formatSDCard() {
    DisposableObserver<Boolean> disposable = new DisposableObserver<Boolean>() {
      private boolean result;

      @Override
      protected void onStart() {
        super.onStart();
        showProgressDialog(R.string.ae_tips_formatting);
      }

      @Override
      public void onNext(Boolean aBoolean) {
        result = aBoolean;
      }

      @Override
      public void onError(Throwable e) {
        dismissProgressDialog();
        Toast.makeText(SettingActivity.this, R.string.ae_tips_format_fail, Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onComplete() {
        dismissProgressDialog();
        if (result) {
          Toast.makeText(SettingActivity.this, R.string.ae_tips_format_ok, Toast.LENGTH_SHORT).show();
          // Each flag is written with its own edit and a synchronous commit.
          deviceStateSP.edit().putBoolean("clear_image_file", true).commit();
          deviceStateSP.edit().putBoolean("clear_normal_file", true).commit();
          deviceStateSP.edit().putBoolean("clear_event_file", true).commit();
        } else {
          Toast.makeText(SettingActivity.this, R.string.ae_tips_format_fail, Toast.LENGTH_SHORT).show();
        }
      }
    };

    pendingRequests.add(disposable);

    Map<String, String> params = new HashMap<>();
    params.put("value", "FORMAT");
    Observable<Boolean> observable = NetClient.getInstance().getProtocol()
        .property(UrlConstant.BASE_URL, "set", "SDFormat", params)
        .map(responseBody -> {
          String result = responseBody.string();
          Log.e(TAG, String.format("set format sd card result: %s", result));
          if (TextUtils.isEmpty(result)) {
            throw new Exception();
          }
          return result.contains("0") && result.contains("OK");
        });
    observable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(disposable);
  }

  /**
   * Same flow as formatSDCard, using the SystemReset property, with a reload of the menu on
   * success.
   */
  private void systemReset() {
    DisposableObserver<Boolean> disposable = new DisposableObserver<Boolean>() {
      private boolean result;

      @Override
      protected void onStart() {
        super.onStart();
        showProgressDialog(R.string.ae_tips_reseting);
      }

      @Override
      public void onNext(Boolean aBoolean) {
        result = aBoolean;
      }

      @Override
      public void onError(Throwable e) {
        dismissProgressDialog();
        Toast.makeText(SettingActivity.this, R.string.ae_tips_reset_fail, Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onComplete() {
        dismissProgressDialog();
        if (result) {
          Toast.makeText(SettingActivity.this, R.string.ae_tips_reset_ok, Toast.LENGTH_SHORT).show();
          // The reload's onStart shows the progress dialog again right after it was dismissed
          // above, and parsing waits 500 ms after the reply.
          loadCameraMenuList(500);
        } else {
          Toast.makeText(SettingActivity.this, R.string.ae_tips_reset_fail, Toast.LENGTH_SHORT).show();
        }
      }
    };

    pendingRequests.add(disposable);

    Map<String, String> params = new HashMap<>();
    params.put("value", "RESET");
    Observable<Boolean> observable = NetClient.getInstance().getProtocol()
        .property(UrlConstant.BASE_URL, "set", "SystemReset", params)
        .map(responseBody -> {
          String result = responseBody.string();
          Log.e(TAG, String.format("set system reset result: %s", result));
          if (TextUtils.isEmpty(result)) {
            throw new Exception();
          }
          return result.contains("0") && result.contains("OK");
        });
    observable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(disposable);
  }

  /**
   * Sets Net.WIFI_AP.CryptoKey to pwd, which showInputDialog has already required to be at least 8
   * characters. Success is judged by the same 0/OK test as the other set requests.
   */
  private void changeWifiPwd(String pwd) {
    DisposableObserver<Boolean> disposable = new DisposableObserver<Boolean>() {
      private boolean result;

      @Override
      protected void onStart() {
        super.onStart();
        showProgressDialog(R.string.ae_set_menu);
      }

      @Override
      public void onNext(Boolean aBoolean) {
        result = aBoolean;
      }

      @Override
      public void onError(Throwable e) {
        dismissProgressDialog();
        Toast.makeText(SettingActivity.this, R.string.ae_tips_set_fail, Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onComplete() {
        // The Wi-Fi is reset only once the device took the password. resetWifi shows no dialog of
        // its own. The one from onStart above stays up until resetWifi dismisses it.
        if (result) {
          resetWifi();
        } else {
          dismissProgressDialog();
          Toast.makeText(SettingActivity.this, R.string.ae_tips_set_fail, Toast.LENGTH_SHORT).show();
        }
      }
    };

    pendingRequests.add(disposable);

    Map<String, String> params = new HashMap<>();
    params.put("value", pwd);
    Observable<Boolean> observable = NetClient.getInstance().getProtocol()
        .property(UrlConstant.BASE_URL, "set", "Net.WIFI_AP.CryptoKey", params)
        .map(responseBody -> {
          String result = responseBody.string();
          Log.e(TAG, String.format("change wifi password result: %s", result));
          if (TextUtils.isEmpty(result)) {
            throw new Exception();
          }
          return result.contains("0") && result.contains("OK");
        });
    observable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(disposable);
  }

  /**
   * Second step of a password change. A single GET sets Net.Dev.1.Type to AP and then Net to
   * reset, closes the dialog left up by changeWifiPwd, and shows one toast for the outcome.
   */
  private void resetWifi() {
    DisposableObserver<Boolean> disposable = new DisposableObserver<Boolean>() {
      private boolean result;

      @Override
      protected void onStart() {
        super.onStart();
      }

      @Override
      public void onNext(Boolean aBoolean) {
        result = aBoolean;
      }

      @Override
      public void onError(Throwable e) {
        dismissProgressDialog();
        Toast.makeText(SettingActivity.this, R.string.ae_tips_set_fail, Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onComplete() {
        dismissProgressDialog();
        Toast.makeText(SettingActivity.this, result ? R.string.ae_tips_set_ok : R.string.ae_tips_set_fail,
            Toast.LENGTH_SHORT).show();
      }
    };
    pendingRequests.add(disposable);

    // Built from BASE_HOST with the full query string, unlike the other requests that go through
    // property with BASE_URL.
    Observable<Boolean> observable = NetClient.getInstance().getProtocol()
        .get(UrlConstant.BASE_HOST + "/cgi-bin/Config.cgi?action=set&property=Net.Dev.1.Type&value=AP&property=Net&value=reset")
        .map(responseBody -> {
          String result = responseBody.string();
          Log.e(TAG, String.format("reset wifi result: %s", result));
          if (TextUtils.isEmpty(result)) {
            throw new Exception();
          }
          return result.contains("0") && result.contains("OK");
        });
    observable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(disposable);
  }

  /**
   * Only logs; losing the device itself is handled in onDeviceConnectionStateChanged.
   */
  @Override
  protected void onWifiStateChanged(boolean connected) {
    super.onWifiStateChanged(connected);
    Log.e(TAG, "wifi state changed, connected: " + connected);
  }

  /**
   * Sends one set Playback=heartbeat at once, so the device hears from the app before the first
   * interval tick. Every outcome is ignored.
   */
  private void heartbeatOnce() {
    DisposableObserver<Boolean> disposable = new DisposableObserver<Boolean>() {
      @Override
      public void onNext(Boolean aBoolean) {

      }

      @Override
      public void onError(Throwable e) {

      }

      @Override
      public void onComplete() {

      }
    };
    addDisposable(disposable);

    Map<String, String> params = new HashMap<>();
    params.put("value", "heartbeat");
    // onTerminateDetach drops the references between upstream and observer once the stream ends or
    // is disposed, so a finished request no longer reaches this anonymous observer or, through it,
    // the activity.
    Observable<Boolean> observable = NetClient.getInstance().getProtocol()
        .property(UrlConstant.BASE_URL, "set", "Playback", params)
        .onTerminateDetach()
        .map(responseBody -> {
          String result = responseBody.string();
          return !TextUtils.isEmpty(result) && result.contains("0") && result.contains("OK");
        }).onTerminateDetach();
    observable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(disposable);
  }

  /**
   * Called from onResume, so each resume starts one immediate heartbeat and one repeating one,
   * each registered through addDisposable.
   */
  private void initHeartbeat() {
    heartbeatOnce();

    DisposableObserver<Boolean> disposable = new DisposableObserver<Boolean>() {
      @Override
      public void onNext(Boolean aBoolean) {

      }

      @Override
      public void onError(Throwable e) {

      }

      @Override
      public void onComplete() {

      }
    };
    addDisposable(disposable);

    Map<String, String> params = new HashMap<>();
    params.put("value", "heartbeat");
    // The first tick comes after 5 s. flatMap lets requests overlap if one takes longer than that.
    // A failed request is skipped, and the next tick sends again.
    Observable<Boolean> observable = Observable.interval(MenuConstant.HEART_BEAT_INTERVAL, TimeUnit.SECONDS)
        .onTerminateDetach()
        .flatMap(aLong -> NetClient.getInstance().getProtocol()
            .property(UrlConstant.BASE_URL, "set", "Playback", params)
            .onErrorResumeNext(Observable.<ResponseBody>empty()))
        .onTerminateDetach()
        .map(responseBody -> {
          // This map is outside the flatMap's fallback to empty, so an exception here, such as one
          // from reading the body, ends the interval, and no more heartbeats are sent from this
          // subscription.
          String result = responseBody.string();
          return !TextUtils.isEmpty(result) && result.contains("0") && result.contains("OK");
        }).onTerminateDetach();
    observable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(disposable);
  }

  @Override
  public void onPlaybackModeChanged(boolean isPlayback) {

  }

  /**
   * Closes the screen when the device connection is lost; a reconnect does nothing here.
   */
  @Override
  public void onDeviceConnectionStateChanged(boolean connected) {
    if (!connected) {
      finish();
    }
  }

  @Override
  public void onRecStateChangedFromNotification(String recState) {

  }

  /**
   * Updates the card label straight from a device notification through getSDState; the row's
   * visibility is not changed.
   */
  @Override
  public void onSDCardStateChangedFromNotification(String sdCardState) {
    tvSdInfo.setText(getSDState(sdCardState));
  }

  /**
   * Closes the screen only when the value is YES, in any letter case.
   */
  @Override
  public void onShutdownMessageFromNotification(String value) {
    if ("YES".equalsIgnoreCase(value)) {
      finish();
    }
  }

  @Override
  public void onDeviceModeChangeFinishNotification() {
    Log.e(TAG, "onDeviceModeChangeFinishNotification");
  }
}
