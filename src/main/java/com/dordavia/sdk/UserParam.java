/*
 * Carries a player's role and server details as public fields, each with a matching setter, filled
 * by BaseParam from the game's role JSON. PyzUser.create and PyzUser.update pass it on unchanged to
 * the user component. Nothing is checked or required: int fields the JSON leaves out stay 0, and
 * String fields stay null.
 */
package com.dordavia.sdk;

public class UserParam extends BaseParam {
    public int    sceneId;   //游戏当前场景ID
    public String roleId;    //角色ID
    public String roleName;  //角色名
    public int    roleLevel; //角色等级
    public int    roleGender;//角色性别
    public int    roleJob;   //角色职业
    public int    roleVip;   //角色VIP
    public int    roleBalance;//角色余额
    public int    roleRein;  //角色转生次数
    /**
     * Power and experience are held as Strings, unlike level and VIP, so any number format the
     * caller gives is passed on as is.
     */
    public String rolePower; //战力
    public String roleExp;   //角色经验
    public String custom;    //自定义数据
    public String createTime;//角色创建时间
    public String serverCreatedTime;//角色服务器创建时间
    public String roleUpLevelTime; //角色升级时间
    public int totalRecharge;  //角色充值过的总金额
    /**
     * familyId and familyName have no setter constraints and stay null unless set.
     */
    public String familyId;
    public String familyName;
    public String serverId;  //区服ID
    public String serverName;//区服名字

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public void setRoleBalance(int roleBalance) {
        this.roleBalance = roleBalance;
    }

    public void setRoleExp(String roleExp) {
        this.roleExp = roleExp;
    }

    public void setRoleGender(int roleGender) {
        this.roleGender = roleGender;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleJob(int roleJob) {
        this.roleJob = roleJob;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRolePower(String rolePower) {
        this.rolePower = rolePower;
    }

    public void setRoleRein(int roleRein) {
        this.roleRein = roleRein;
    }

    public void setRoleUpLevelTime(String roleUpLevelTime) {
        this.roleUpLevelTime = roleUpLevelTime;
    }

    public void setRoleVip(int roleVip) {
        this.roleVip = roleVip;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public void setServerCreatedTime(String serverCreatedTime) {
        this.serverCreatedTime = serverCreatedTime;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setTotalRecharge(int totalRecharge) {
        this.totalRecharge = totalRecharge;
    }

    /**
     * The argument is the game's role JSON; BaseParam fills the fields from its keys, and the setters
     * or direct field access can change them later.
     */
    public UserParam(String json) {
        super(json);
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, with String values in single quotes and int
        // values bare; an unset String prints as 'null', for example roleName='null'.
        return "UserParam{" +
                "sceneId=" + sceneId +
                ", roleId='" + roleId + '\'' +
                ", roleName='" + roleName + '\'' +
                ", roleLevel=" + roleLevel +
                ", roleGender=" + roleGender +
                ", roleJob=" + roleJob +
                ", roleVip=" + roleVip +
                ", roleBalance=" + roleBalance +
                ", roleRein=" + roleRein +
                ", rolePower='" + rolePower + '\'' +
                ", roleExp='" + roleExp + '\'' +
                ", custom='" + custom + '\'' +
                ", createTime='" + createTime + '\'' +
                ", serverCreatedTime='" + serverCreatedTime + '\'' +
                ", roleUpLevelTime='" + roleUpLevelTime + '\'' +
                ", totalRecharge=" + totalRecharge +
                ", familyId='" + familyId + '\'' +
                ", familyName='" + familyName + '\'' +
                ", serverId='" + serverId + '\'' +
                ", serverName='" + serverName + '\'' +
                '}';
    }
}
