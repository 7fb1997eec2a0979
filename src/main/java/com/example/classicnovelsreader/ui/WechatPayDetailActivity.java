/*
 * Supplies the WeChat Pay branding and channel to the shared pay detail screen. Each override
 * returns one resource id: the title, icon, brand color, confirm label and in-progress label.
 * getChannel returns the purchase channel constant, and the base activity calls these hooks when
 * it needs them.
 */
package com.example.classicnovelsreader.ui;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.utils.PurchaseManager;

/** 微信支付的支付详情页：品牌文案、图标与颜色，渠道 {@link PurchaseManager#CHANNEL_WECHAT}。 */
public class WechatPayDetailActivity extends BasePayDetailActivity {

    @Override
    protected int getBrandTitle() {
        return R.string.pay_detail_title_wechat;
    }

    @Override
    protected int getBrandIcon() {
        return R.drawable.ic_pay_wechat;
    }

    @Override
    protected int getBrandColor() {
        return R.color.pay_wechat_brand;
    }

    @Override
    protected int getConfirmText() {
        return R.string.pay_detail_confirm_wechat;
    }

    @Override
    protected int getPayingText() {
        return R.string.pay_detail_paying_wechat;
    }

    @Override
    protected String getChannel() {
        return PurchaseManager.CHANNEL_WECHAT;
    }
}
