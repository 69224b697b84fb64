package com.quameria.swiper.permission;

import java.util.List;

/**
 * 运行时权限请求策略接口
 */

public interface PermissionInterface {

    /**
     * 需要申请的权限
     *
     * @return 权限数组
     */
    String[] getPermissions();

    /**
     * 申请运行时权限的code
     *
     * @return code
     */
    int getPermissionsRequestCode();

    /**
     * 权限申请成功
     */
    void requestPermissionsSuccess();

    /**
     * 权限申请失败
     */
    void requestPermissionsFail(List<String> deniedPermission);
}
