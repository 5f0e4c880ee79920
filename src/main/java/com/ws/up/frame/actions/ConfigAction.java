/*
 * Wraps a ConfigProt; it counts as active only once config is assigned.
 */
package com.ws.up.frame.actions;

import com.ws.up.base.protocol.BaseProt;

/**
 * 通用配置命令的配置项 */
public class ConfigAction extends ActionBase {
    /** 配置内容 */
    public BaseProt.ConfigProt config;

    /** 动作是否有效 */
    @Override public boolean isActive() {
        return config != null;
    }

}
