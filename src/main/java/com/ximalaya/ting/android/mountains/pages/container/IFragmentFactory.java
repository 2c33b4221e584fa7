/*
 * Turns a launch Intent into a FragmentHolder, or into null when the intent is not handled.
 */
package com.ximalaya.ting.android.mountains.pages.container;

import android.content.Intent;

public interface IFragmentFactory {
    /**
     * 通过启动参数实例出一个Fragment去承载处理该业务
     */
    FragmentHolder createFragment(Intent intent);
}
