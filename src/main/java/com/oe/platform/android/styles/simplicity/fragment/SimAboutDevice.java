/*
 * Shows read-only details of one device chosen by the "shortId" argument: icon, name, label,
 * address, alias, brand image and device type. onCreateContent fills the views once from SdkUtil,
 * AppConfig and the current network. onShown asks the current network for fresh device detail each
 * time the screen is shown. The fragment needs its arguments set, and a missing "shortId" reads as
 * 0.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.image.ImageLoader;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.RoundImageView;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkModel;

public class SimAboutDevice extends com.oe.platform.android.base.BaseFragment {


    @BindView(R.id.iv_back)
    TintImageView mIvBack;
    @BindView(R.id.iv_logo)
    RoundImageView mIvLogo;
    @BindView(R.id.tv_product_name)
    TextView mTvName;
    @BindView(R.id.tv_product_info)
    TextView mTvInfo;
    @BindView(R.id.tv_product_brand)
    TextView mTvBrand;
    @BindView(R.id.tv_model_name)
    TextView mTvModelName;
    @BindView(R.id.tv_product_type)
    TextView mTvProductType;
    @BindView(R.id.iv_product_brand)
    ImageView mIvProductBrand;

    @Override
    public LinearLayout onCreateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_device, container, false);
        // The returned unbinder is stored in the inherited field before any bound view is used.
        unbinder = bindViews(this, view);
        //返回点击
        mIvBack.setOnClickListener(v -> {
            goBack();
        });
        Bundle arguments = getArguments();
        int shortId = arguments.getInt("shortId");
        NetworkModel.Device r = SdkUtil.findDeviceByShortId(shortId);
        // When isDeviceMissing is true, an empty LinearLayout replaces the screen. None of the
        // fields below are filled, and the back button set above is not shown.
        if (isDeviceMissing(r)) {
            return new LinearLayout(getActivity());
        }
        UniId uniId = r.uniId;

        loadIcon(uniId, mIvLogo);
        mTvName.setText(SdkUtil.getNameById(shortId));//产品名称
        mTvModelName.setText(AppConfig.getNetworkLabel(uniId));
        // load the brand image, falling back to the default icon
        ImageLoader.getInstance().load(this, mIvProductBrand, null, AppConfig.getNetworkExtra(uniId), new ImageLoader.LoadCallback() {
            @Override
            public void onFailure() {
                runSafely(() -> mIvProductBrand.setImageResource(R.drawable.product_default_icon));
            }
        });

        mTvBrand.setText(AppConfig.getNetworkAddress(uniId));
        mTvModelName.setText(AppConfig.getNetworkLabel(uniId));
        mTvBrand.setText(AppConfig.getNetworkAddress(uniId));
        mTvInfo.setText(AppConfig.getNetworkAlias(uniId));
        // The type name comes from looking up uniId again in the current network and mapping its
        // type through DeviceType.nameOf.
        mTvProductType.setText(NetworkModel.DeviceType.nameOf(CoreData.getInstance().userHome.currentNetwork().findDevice(uniId).getType()));
        return (LinearLayout) view;
    }

    @Override
    public void onShown() {
        super.onShown();
        Bundle arguments = getArguments();
        int shortId = arguments.getInt("shortId");
        NetworkModel.Device r = SdkUtil.findDeviceByShortId(shortId);
        // Unlike onCreateContent, this tolerates a missing device: the detail request is sent only
        // when the device is found.
        UniId uniId = r == null ? null : r.uniId;
        if (uniId != null)
            CoreData.getInstance().userHome.currentNetwork().requestDeviceDetail(uniId, true);
    }

    @Override
    public void onHidden() {
        super.onHidden();
    }


}
