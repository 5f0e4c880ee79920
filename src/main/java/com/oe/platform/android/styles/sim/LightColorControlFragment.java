/*
 * Controls one light or group through a color wheel (AnglePicker), a brightness slider and preset
 * buttons, and mirrors the device's reported state back into them. Wheel and slider input is
 * turned into an ActContext.RGBCWContext according to the current mode and sent by shortId through
 * SdkUtil.sendAction. For a single device, the fragment requests state with raw command 3. Its
 * frame listener decodes the reply into the shared SdkUtil.colorXyStates map. refreshState reads
 * that map to choose the mode and set the widgets, and updateSwitchUi then shows the controls for
 * that mode.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.white.neutral.R;
import com.peldebex.widget.light.AnglePicker;
import com.peldebex.widget.light.CustomSeekBar;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.dispatch.ActionSender;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.ui.config.UiFeedbackHelper;
import com.ws.utils.Schedulers;
import com.ws.utils.UnsignedConversions;
import com.ws.utils.Util;
import com.ws.utils.ValueCallback;
import com.ws.utils.logging.Logger;

public class LightColorControlFragment extends BaseFragment {

    private static final String TAG = LightColorControlFragment.class.getSimpleName();

    private AnglePicker anglePicker;
    private LinearLayout nightLightLayout;
    private ImageView nightLightIcon;
    private TextView nightLightLabel;
    private LinearLayout warmAutumnLayout;
    private ImageView warmAutumnIcon;
    private TextView warmAutumnLabel;
    private LinearLayout rgbLayout;
    private TextView rgbLabel;

    private CustomSeekBar brightnessBar;
    private TextView brightnessLabel;
    private LinearLayout dimmingLayout;
    private TextView tvTemp;

    /**
     * colorScale is passed to every RGBCWContext built here, as 2 or as 2 * 2.5 = 5. colorTempStep
     * is derived from it: (int)(1000 * 2 / 255) = (int)7.84 = 7.
     */
    private double colorScale = 2;
    private int colorTempStep = (int) (1000 * colorScale / 255);
    // color mode, 0 - cool white brightness, 1 - colorful, 2 - color temperature
    private int mode = 1;

    private int shortId;
    private int devType;
    private int uiType;
    private boolean isGroup;
    private BaseDevice device;

    /**
     * Runs for each frame the device delivers. It keeps only replies whose command code lies in
     * 0x10..0x4F and has 3 in its low nibble, and turns their color bytes into a state array for
     * refreshState.
     */
    private BaseDevice.FrameListener deviceListener = (device, toService) -> {
        if (toService == null) {
            return;
        }
        BufProcessor processor = toService.readBuffer(false);
        // The read position is saved before the session header is parsed, so the payload can later
        // be read again from the same start.
        int refIndex = processor.getReadPos();

        BaseProt.SessionProt session = new BaseProt.SessionProt();
        processor.readTag(session);

        new BaseProt.ProcessCodeProt();

        short reqCmdCode = session.seq;
        // accept only raw data command codes 0x10..0x4F of type 3
        if (reqCmdCode < 0x10 || reqCmdCode > 0x4F) {
            return;
        }
        // Only the low four bits count, so 0x13, 0x23, 0x33 and 0x43 pass, while 0x14 is dropped.
        int commandType = UnsignedConversions.toUnsignedInt(reqCmdCode) & 0b1111;
        if (commandType != 3) {
            return;
        }

        // Rewinds to the saved position before reading the payload in order: a 16-bit session id,
        // one transfer byte, then R, G, B, C and W, each masked with 0xff to 0..255.
        processor.setReadPos(refIndex);
        processor.reset();

        int sessId = UnsignedConversions.toUnsignedInt(processor.readShort((short)0));
        byte trans = processor.readByte((byte)0);
        int r = processor.readByte((byte)0) & 0xff;
        int g = processor.readByte((byte)0) & 0xff;
        int b = processor.readByte((byte)0) & 0xff;
        int c = processor.readByte((byte)0) & 0xff;
        int w = processor.readByte((byte)0) & 0xff;

        Logger.debug(getFragmentName(), "sessId: " + sessId + ", trans: " + trans
                + ", R: " + r + ", G: " + g + ", B: "
                + b + ", C: " + c + ", W: " + w);

        double[] level;
        // The array length encodes the kind of state. Any nonzero C or W stores [temperature,
        // brightness] (length 2). Otherwise the RGB bytes are stored as [hue, saturation, value]
        // (length 3).
        if (c > 0 || w > 0) {
            Util.CwLevel cwLevel = new Util.CwLevel(c, w);
            level = new double[]{
                    cwLevel.temperature,
                    cwLevel.brightness
            };
        } else {
            Util.UIColor color = new Util.UIColor(r, g, b);
            level = new double[]{
                    color.getHue(),
                    color.getSaturation(),
                    color.getValue()
            };
        }

        // Stored per shortId in the shared map, then applied on the UI thread only while the
        // fragment is still alive.
        SdkUtil.colorXyStates.put(shortId, level);
        postIfAlive(this::refreshState);
    };

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view and wires every control. It reads shortId, devType and isGroup from the
        // arguments and, for a single device, registers the frame listener and requests the
        // current state.
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_sim_color_control, container, false);

        anglePicker = (AnglePicker) layout.findViewById(R.id.lighting_picker);
        rgbLayout = (LinearLayout) layout.findViewById(R.id.ll_switch_2);
        brightnessBar = layout.findViewById(R.id.brightness);

        LinearLayout switchLayout = layout.findViewById(R.id.ll_switch);
        nightLightLayout = (LinearLayout) layout.findViewById(R.id.ll_switch_0);
        nightLightIcon = (ImageView) layout.findViewById(R.id.iv_switch_0);
        nightLightLabel = (TextView) layout.findViewById(R.id.tv_switch_0);

        warmAutumnLayout = (LinearLayout) layout.findViewById(R.id.ll_switch_1);
        warmAutumnIcon = (ImageView) layout.findViewById(R.id.iv_switch_1);
        warmAutumnLabel = (TextView) layout.findViewById(R.id.tv_switch_1);

        ImageView rgbIcon = (ImageView) layout.findViewById(R.id.iv_switch_2);
        rgbLabel = (TextView) layout.findViewById(R.id.tv_switch_2);
        TextView onLabel = (TextView) layout.findViewById(R.id.tv_on);
        TextView offLabel = (TextView) layout.findViewById(R.id.tv_off);
        tvTemp = layout.findViewById(R.id.tv_temp);

        dimmingLayout = layout.findViewById(R.id.ll_dimming);
        View dimmingView = layout.findViewById(R.id.iv_dimming);

        // Only toggles the selected state; the brightness listener reads it in mode 2 to move the
        // wheel along with brightness.
        dimmingLayout.setOnClickListener(v -> dimmingView.setSelected(!dimmingView.isSelected()));

        ImageView ivPlus = layout.findViewById(R.id.iv_plus);
        ImageView ivMinus = layout.findViewById(R.id.iv_minus);

        ivPlus.setOnClickListener(v -> {
            // Steps brightness by 0.01 in brightness units and then sends it. For example 0.5
            // becomes 0.51, which is slider progress (0.51 - 0.005) / 0.995 ≈ 0.5075.
            setBrightnessProgress(getBrightness() + 0.01);
            sendBrightness(getBrightness());
            UiUtils.zoomView(v);
        });

        ivMinus.setOnClickListener(v -> {
            setBrightnessProgress(getBrightness() - 0.01);
            sendBrightness(getBrightness());
            UiUtils.zoomView(v);
        });

        // Without arguments shortId stays 0 and the UI is laid out as RGBCW. With arguments,
        // devType defaults to RGBCW and is mapped to a UI type when one exists.
        Bundle bundle = getArguments();
        if (bundle != null) {
            shortId = bundle.getInt("shortId", 0);
            devType = bundle.getInt("devType", NetworkConfig.DeviceTypes.LightTypes.rgbcw);
            uiType = devType;
            if (NetworkConfig.DeviceTypes.LightTypes.isSensorLight(devType)) {
                uiType = NetworkConfig.DeviceTypes.LightTypes.toStandard(devType);
            }
            isGroup = bundle.getBoolean("isGroup", false);
        } else {
            uiType = NetworkConfig.DeviceTypes.LightTypes.rgbcw;
        }

        // Groups get no frame listener and no state request; their actions are still sent by
        // shortId.
        if (!isGroup) {
            device = network.getDevice(shortId);
            if (device != null) {
                device.setStatusListener(deviceListener);
                if (device instanceof ActionSender) {
                    final ActionSender actionSender = (ActionSender) device;
                    // Requests state now and again 300 ms later on the serial pool; the reply is
                    // what deviceListener decodes.
                    actionSender.sendRawCommand(3, null);
                    Schedulers.getSerialPool().schedule(() -> {
                        actionSender.sendRawCommand(3, null);
                    }, 300);
                }
            }
        }

        // Shared by both labels: the clicked view decides on or off. Switching off also zeroes the
        // UI, and state is requested again after 1000 ms so the controls follow the device.
        View.OnClickListener onOffListener = v -> {
            SdkUtil.setSwitch(shortId, v == onLabel);

            // reset brightness to zero
            if (v == offLabel) {
                // In mode 0 the wheel angle itself shows brightness, so the angle is reset there
                // instead of the slider.
                if (mode == 0) {
                    anglePicker.setAngle(0);
                } else {
                    brightnessBar.setProgress(0);
                }
                brightnessLabel.setText(getString(R.string.brightness) + ": 0.0%");
            }

            Schedulers.getSerialPool().schedule(() -> {
                if (device instanceof ActionSender) {
                    ((ActionSender) device).sendRawCommand(3, null);
                }
            }, 1000);

            scaleView(v, 1.2f);
        };
        onLabel.setOnClickListener(onOffListener);
        offLabel.setOnClickListener(onOffListener);

        Logger.debug(TAG, "device uiType " + uiType);
        // The mode toggle only appears when the light has both RGB and white channels. Its label
        // names the mode it switches to.
        if (NetworkConfig.DeviceTypes.LightTypes.isColor(uiType)
                && NetworkConfig.DeviceTypes.LightTypes.hasWhite(uiType)) {
            rgbLabel.setText(uiType == NetworkConfig.DeviceTypes.LightTypes.rgbcw
                    ? R.string.switch_cool_warm : R.string.switch_white_light);
            rgbLayout.setVisibility(View.VISIBLE);
        } else {
            rgbLayout.setVisibility(View.GONE);
        }

        // Without presets, the preset buttons stay hidden but keep their space (INVISIBLE), and
        // the toggle label is removed.
        if (!NetworkConfig.DeviceTypes.LightTypes.hasCw(devType)) {
            nightLightLayout.setVisibility(View.INVISIBLE);
            warmAutumnLayout.setVisibility(View.INVISIBLE);
            nightLightLayout.setEnabled(false);
            warmAutumnLayout.setEnabled(false);
            rgbLabel.setVisibility(View.GONE);
        }

        anglePicker.setVisibility(View.VISIBLE);
        // mode starts at 1, so the toggle starts unselected.
        rgbLayout.setSelected(mode != 1);
        rgbLayout.setOnClickListener(v -> {
            UiFeedbackHelper.ViewAnimators.animate(v).start();
            v.setSelected(!v.isSelected());
            // Selected means white mode: 0 for RGBW, 2 for the others. Unselected always returns
            // to color mode 1.
            mode = v.isSelected() ? (uiType == NetworkConfig.DeviceTypes.LightTypes.rgbw ? 0 : 2) : 1;
            updateSwitchUi();
        });
        anglePicker.setListener((view, angle, fromUser) -> {
            double brightness = getBrightness();

            if (brightness == 0) {
                setBrightnessProgress(0.005);
            }

            ActContext.RGBCWContext context = null;
            switch (mode) {
                case 0:
                    // Mode 0 reads the angle as brightness, mirrored around 180. For example 90 or
                    // 270 gives 0.5, while 0 is raised to the 0.005 floor.
                    double cctRatio = angle > 180 ? 360 - angle : angle;
                    cctRatio = cctRatio / 180; // angle as brightness, [0, 1]
                    cctRatio = cctRatio < 0.005 ? 0.005 : cctRatio;
                    setBrightnessProgress(cctRatio);
                    context = new ActContext.RGBCWContext(new Util.CwLevel(0, cctRatio),
                            colorScale * 2.5, 0);
                    break;
                case 1:
                    // Mode 1 maps the full circle to hue (angle / 360) at full saturation, with
                    // the slider's brightness.
                    context = new ActContext.RGBCWContext(new Util.UIColor(angle / 360, 1, brightness),
                            colorScale, 0);
                    break;
                case 2:
                    // mirror angles beyond 180 degrees
                    double ctRatio = angle > 180 ? 360 - angle : angle;
                    // Mode 2 maps the angle to a color temperature ratio and shows it in kelvin.
                    // For example 270 mirrors to 90, giving ctRatio 0.5 and 6000 - 0.5 * 3000 =
                    // 4500K. Angle 0 gives 3000K and 180 gives 6000K.
                    ctRatio = 1 - ctRatio / 180;
                    context = new ActContext.RGBCWContext(new Util.CwLevel(ctRatio, brightness),
                            colorScale, 0);
                    tvTemp.setText((int)(6000 - ctRatio * (6000 - 3000)) + "K");
                    break;
                default:
                    break;
            }

            // When fromUser is -1, the UI is updated but no action is sent.
            if (fromUser == -1) {
                return;
            }
            if (context != null) {
                SdkUtil.sendAction(shortId, context);
            }
        });

        brightnessLabel = (TextView) layout.findViewById(R.id.tv_brt);
        brightnessBar.setListener((view, progress, fromUser) -> {
            double brightness = getBrightness();
            if (mode == 0 && (fromUser != -1)) {
                // In mode 0 the wheel mirrors brightness and stays on its current half. For
                // example 0.5 gives 90, or 270 if the angle was past 180.
                double currAngle = brightness * 180;
                anglePicker.setAngle(anglePicker.getAngle() > 180 ? 360 - currAngle : currAngle);
            }

            brightnessLabel.setText(getString(R.string.brightness) + ": "
                    + String.format("%.1f", brightness * 100) + "%");
            // With dimming selected in mode 2, brightness also drives the temperature angle, over
            // 0..180.
            if (mode == 2 && dimmingLayout.getVisibility() == View.VISIBLE && dimmingView.isSelected()) {
                anglePicker.setAngle(360 * brightness / 2);
            }

            if (fromUser == -1) {
                return;
            }
            sendBrightness(brightness);
        });

        brightnessBar.setProgress(1);

        nightLightLayout.setOnClickListener(v -> {
            scaleOnPress(v);
            // The presets act only in mode 2; in modes 0 and 1 a click just animates.
            if (mode != 0 && mode != 1) {
                SdkUtil.sendAction(shortId, new ActContext.RGBCWContext(new Util.CwLevel(0.5, 0.1)));
            }
        });
        warmAutumnLayout.setOnClickListener(v -> {
            scaleOnPress(v);
            if (mode != 0 && mode != 1) {
                SdkUtil.sendAction(shortId, new ActContext.RGBCWContext(
                        getBrightness(),
                        new double[]{0, 0, 0, 1, 1},
                        2, colorTempStep));
            }
        });

        return layout;
    }

    /**
     * Resends the current wheel position with a new brightness, using the same angle mapping as
     * the wheel listener but always with scale colorScale * 2.5 = 5.
     */
    private void sendBrightness(double brightness) {
        ActContext.RGBCWContext context = null;
        double angle = anglePicker.getAngle();
        switch (mode) {
            case 0:
                context = new ActContext.RGBCWContext(new Util.CwLevel(0, brightness),
                        colorScale * 2.5, 0);
                break;
            case 1:
                context = new ActContext.RGBCWContext(new Util.UIColor(angle / 360, 1, brightness),
                        colorScale * 2.5, 0);
                break;
            case 2:
                double ctRatio = 1 - (angle > 180 ? 360 - angle : angle) / 180;
                context = new ActContext.RGBCWContext(new Util.CwLevel(ctRatio, brightness),
                        colorScale * 2.5, 0);
                tvTemp.setText((int)(6000 - ctRatio * (6000 - 3000)) + "K");
                break;
            default:
                break;
        }
        SdkUtil.sendAction(shortId, context);
    }

    /**
     * Maps slider progress 0..1 onto brightness 0.005..1, so brightness never drops below 0.005.
     * For example progress 0.5 gives 0.5025.
     */
    private double getBrightness() {
        double progress = brightnessBar.getProgress();
        return progress * 0.995 + 0.005;
    }

    /**
     * Inverse of getBrightness: 0.005 gives progress 0 and 1 gives progress 1. Values below 0.005
     * give negative progress.
     */
    private void setBrightnessProgress(double value) {
        value = (value - 0.005) / 0.995;
        brightnessBar.setProgress(value);
    }

    /**
     * Shows the controls and wheel background for the current mode. It must run after every change
     * to mode.
     */
    private void updateSwitchUi() {
        switch (mode) {
            case 0:
                nightLightLayout.setVisibility(View.GONE);
                warmAutumnLayout.setVisibility(View.GONE);
                dimmingLayout.setVisibility(View.GONE);
                rgbLabel.setText(uiType == NetworkConfig.DeviceTypes.LightTypes.rgbcw
                        || uiType == NetworkConfig.DeviceTypes.LightTypes.rgbw
                        ? R.string.switch_colorful : R.string.switch_cool_warm);
                anglePicker.setBackgroundImage(R.drawable.circle_brt);
                break;
            case 1:
                dimmingLayout.setVisibility(View.GONE);
                // INVISIBLE keeps the layout space of the preset buttons in color mode, whereas
                // mode 0 removes them with GONE.
                nightLightLayout.setVisibility(View.INVISIBLE);
                warmAutumnLayout.setVisibility(View.INVISIBLE);
                rgbLabel.setText(uiType == NetworkConfig.DeviceTypes.LightTypes.rgbcw
                        ? R.string.switch_cool_warm : R.string.switch_white_light);
                anglePicker.setBackgroundImage(R.drawable.circle_rgb);
                break;
            case 2:
                if (NetworkConfig.DeviceTypes.LightTypes.hasCw(devType)) {
                    nightLightLayout.setVisibility(View.VISIBLE);
                    warmAutumnLayout.setVisibility(View.VISIBLE);
                }
                nightLightIcon.setImageResource(R.drawable.switch_night_light);
                nightLightLabel.setText(R.string.night_light);
                warmAutumnIcon.setImageResource(R.drawable.switch_warm_autumn);
                warmAutumnLabel.setText(R.string.warm_autumn);
                rgbLabel.setText(R.string.switch_rgb);
                dimmingLayout.setVisibility(View.VISIBLE);
                anglePicker.setBackgroundImage(R.drawable.circle_cw);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the widgets from the state stored for shortId. A stored array of length 2 means
     * white state and length 3 means color state. It does nothing once the view is destroyed.
     */
    private void refreshState() {
        if (viewDestroyed) {
            return;
        }

        double[] level = SdkUtil.colorXyStates.get(shortId);
        // Applies a [temperature, brightness] pair. CCT lights use mode 2 with angle 180 * (1 -
        // c[0]), the inverse of the wheel mapping (0.5 gives 90). Other white lights use mode 0
        // with angle 180 * c[1].
        ValueCallback<double[]> callback = c -> {
            if (NetworkConfig.DeviceTypes.LightTypes.hasCw(uiType)) {
                mode = 2;
                anglePicker.setAngle(180 * (1 - c[0]));
                setBrightnessProgress(c[1]);
            } else {
                mode = 0;
                anglePicker.setAngle(180 * c[1]);
                setBrightnessProgress(c[1]);
            }

            double ratio = c[1];
            // Small nonzero levels are shown as 0.5%, so 0.003 reads 0.5% rather than 0.3%.
            if (ratio > 0 && ratio < 0.006) {
                ratio = 0.005;
            }
            brightnessLabel.setText(getString(R.string.brightness) + ": " + String.format("%.1f", ratio * 100) + "%");
        };

        if (NetworkConfig.DeviceTypes.LightTypes.isColor(uiType)) {
            // For RGB lights, anything that is not a 2-element array is shown as color. A missing
            // or malformed array falls back to hue 0 at full brightness.
            if (level == null || level.length != 2) {
                // default as color mode
                if (level == null || level.length != 3) {
                    level = new double[]{0, 1, 1};
                }
                mode = 1;
                anglePicker.setAngle(360 * level[0]);
                setBrightnessProgress(level[2]);
                double ratio = level[2];
                if (ratio > 0 && ratio < 0.006) {
                    ratio = 0.005;
                }
                brightnessLabel.setText(getString(R.string.brightness) + ": " +
                        String.format("%.1f", ratio * 100) + "%");
            } else {
                if (NetworkConfig.DeviceTypes.LightTypes.hasCw(uiType) ||
                        NetworkConfig.DeviceTypes.LightTypes.hasWhite(uiType)) {
                    callback.onValue(level);
                }
            }
        } else {
            // Lights without RGB fall back to [0, 1] when there is no 2-element state.
            callback.onValue(level == null || level.length != 2 ? new double[]{0, 1} : level);
        }

        updateSwitchUi();
    }

    @Override
    public void onResumed() {
        super.onResumed();
        refreshState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the frame listener, so frames that arrive later no longer trigger a refresh of
        // this fragment.
        if (device != null) {
            device.setStatusListener((BaseDevice.FrameListener) null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // State may have changed while the page was hidden, so it is reread when the page becomes
        // visible.
        if (isVisibleToUser) {
            refreshState();
        }
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public boolean needsBottomSpace() {
        return false;
    }

}
