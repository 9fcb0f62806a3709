package com.nortevia.app.module.shop.fragment;

import android.support.v4.app.Fragment;

/** 商品介绍Frag */
public class GoodsIntroduceFrag extends Fragment {
	
}
