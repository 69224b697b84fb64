/*
 * Subclasses the support FileProvider unchanged, adding only a public name constant.
 */
package com.quameria.swiper.provider;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {

    public static final String PROVIDER_NAME = "com.amaze.filemanager.FILE_PROVIDER";

}
