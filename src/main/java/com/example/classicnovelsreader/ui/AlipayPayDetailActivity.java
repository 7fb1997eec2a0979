/*
 * Overrides the brand hooks of BasePayDetailActivity with Alipay's title, icon, color, button
 * texts and channel constant, so the shared pay-detail screen shows Alipay styling and pays
 * through PurchaseManager.CHANNEL_ALIPAY.
 */
package com.example.classicnovelsreader.ui;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.utils.PurchaseManager;

/** 支付宝的支付详情页：品牌文案、图标与颜色，渠道 {@link PurchaseManager#CHANNEL_ALIPAY}。 */
public class AlipayPayDetailActivity extends BasePayDetailActivity {

    @Override
    protected int getBrandTitle() {
        return R.string.pay_detail_title_alipay;
    }

    @Override
    protected int getBrandIcon() {
        return R.drawable.ic_pay_alipay;
    }

    @Override
    protected int getBrandColor() {
        return R.color.pay_alipay_brand;
    }

    @Override
    protected int getConfirmText() {
        return R.string.pay_detail_confirm_alipay;
    }

    @Override
    protected int getPayingText() {
        return R.string.pay_detail_paying_alipay;
    }

    @Override
    protected String getChannel() {
        return PurchaseManager.CHANNEL_ALIPAY;
    }
}
