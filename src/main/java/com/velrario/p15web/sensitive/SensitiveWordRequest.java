/*
 * Holds the fields of one replace request and turns them into the JSON body that the client signs
 * and posts. Setters return the same instance for chaining. String setters replace null with "",
 * so every key appears in the body. toJson is the only place the creation time falls back to the
 * clock.
 */
package com.velrario.p15web.sensitive;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原生敏感词替换服务端接口请求体。
 */
public class SensitiveWordRequest {

    /**
     * 服务器id
     */
    private String serverId   = "";
    /**
     * 用户id
     */
    private String userId     = "";
    /**
     * 角色唯一id
     */
    private String roleId     = "";
    /**
     * 角色昵称
     */
    private String roleName   = "";
    /**
     * 角色等级
     */
    private int    roleLv     = 0;
    /**
     * 角色Vip等级
     */
    private int    roleVip    = 0;
    /**
     * 角色战斗力
     */
    private String rolePower  = "";
    /**
     * 待检测文本
     */
    private String text       = "";
    /**
     * 请求创建时间(秒)。<=0 时自动取当前时间
     */
    private long   createTime = 0L;

    /**
     * 服务端请求体。
     *
     * @return body
     * @throws JSONException 序列化异常
     */
    JSONObject toJson() throws JSONException {
        // A createTime of zero or below is replaced by the current time in seconds when toJson
        // runs, not at construction. So 0 becomes now/1000, while 1627101651 is sent unchanged.
        long time = createTime > 0 ? createTime : (System.currentTimeMillis() / 1000);
        JSONObject json = new JSONObject();
        json.put("server_id", serverId);
        json.put("user_id", userId);
        json.put("role_id", roleId);
        json.put("role_name", roleName);
        // Level and VIP are written as strings, so 10 becomes "10", while create_time stays a
        // number.
        json.put("role_lv", String.valueOf(roleLv));
        json.put("role_vip", String.valueOf(roleVip));
        json.put("role_power", rolePower);
        json.put("create_time", time);
        json.put("text", text);
        return json;
    }

    /**
     * 获取待检测文本
     *
     * @return 待检测文本
     */
    public String getText() {
        return text;
    }

    /**
     * 设置请求创建时间(秒)
     *
     * @return 当前请求
     */
    public SensitiveWordRequest setCreateTime(long createTime) {
        // The value is stored as given; a non-positive value is only resolved when toJson runs.
        this.createTime = createTime;
        return this;
    }

    /**
     * 设置角色唯一id
     *
     * @return 当前请求
     */
    public SensitiveWordRequest setRoleId(String roleId) {
        // null becomes "" because JSONObject.put with a null value removes the key instead of
        // writing it.
        this.roleId = roleId == null ? "" : roleId;
        return this;
    }

    /**
     * 设置角色等级
     *
     * @return 当前请求
     */
    public SensitiveWordRequest setRoleLv(int roleLv) {
        this.roleLv = roleLv;
        return this;
    }

    /**
     * 设置角色昵称
     *
     * @return 当前请求
     */
    public SensitiveWordRequest setRoleName(String roleName) {
        this.roleName = roleName == null ? "" : roleName;
        return this;
    }

    /**
     * 设置角色战斗力
     *
     * @return 当前请求
     */
    public SensitiveWordRequest setRolePower(String rolePower) {
        this.rolePower = rolePower == null ? "" : rolePower;
        return this;
    }

    /**
     * 设置角色Vip等级
     *
     * @return 当前请求
     */
    public SensitiveWordRequest setRoleVip(int roleVip) {
        this.roleVip = roleVip;
        return this;
    }

    /**
     * 设置服务器id
     *
     * @return 当前请求
     */
    public SensitiveWordRequest setServerId(String serverId) {
        this.serverId = serverId == null ? "" : serverId;
        return this;
    }

    /**
     * 设置待检测文本
     *
     * @return 当前请求
     */
    public SensitiveWordRequest setText(String text) {
        // Empty text is accepted; nothing in this class rejects it.
        this.text = text == null ? "" : text;
        return this;
    }

    /**
     * 设置用户id
     *
     * @return 当前请求
     */
    public SensitiveWordRequest setUserId(String userId) {
        this.userId = userId == null ? "" : userId;
        return this;
    }
}
