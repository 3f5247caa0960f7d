/*
 * Gathers the string keys under which values are stored and looked up, so the code that writes a
 * value and the code that reads it share one constant instead of repeating a literal. The fields
 * are static but not final, so they are not compile-time constants, and any code can reassign one.
 */
package com.qualezo.treatmentsystem.config;

/**
 * Keys match by their string value, not the field name, and String comparison is case-sensitive:
 * userIdKey is "userID", so a literal "userId" would not match. Changing a value leaves anything
 * already stored under the old string out of reach through the new key.
 */
public class ExtraKeys {
    // 用户第一次进入治疗描述页面
    public static String firstEnterCureDescKey = "isfirstEnterCureDesc";
    // 病币
    public static String medicineCoinKey = "medicineCoin";
    // 收入
    public static String incomeKey = "income";
    // 邀请奖励
    public static String rewardInviteKey = "rewardinvite";
    // userId key
    public static String userIdKey = "userID";
    // 昵称
    public static String nicknameKey = "NICKNAEM";
    // 真实姓名
    public static String realnameKey = "realname";
    // 医院
    public static String hospitalKey = "hospital";
    // 科室
    public static String departmentKey = "department";
    // 头衔
    public static String titleKey = "title";
    // 转诊上
    public static String transferUpKey = "transfer_up";
    // 转诊下
    public static String transferDownKey = "transfer_down";
    // 环信登陆账号
    public static String hxAccountKey = "hxaccount";
    // 环信登陆密码
    public static String hxPasswordKey = "hxpassword";
    // 搜索的用户名
    public static String addUsernameKey = "addusername";
    // 添加好友时的位置
    public static String addUsernamePositionKey = "addUserNamePosition";
    // 单个医生资料详情
    public static String doctorProfileKey = "doctorProfile";
    // 转诊时的目标医生id
    public static String transferDoctorIdKey = "totransferDoctorID";
    // 转诊时的目标医生姓名
    public static String transferDoctorNameKey = "totransferDoctorName";
    // 账号类型
    public static String accountTypeKey = "AccountType";
    // 快速回复
    public static String quickAnswerKey = "quickanswer";
    // 查找类型
    public static String searchTypeKey = "searchtype";
    // 擅长
    public static String skillKey = "skill";
    // 描述
    public static String descKey = "desc";
    // 经度
    public static String longitudeKey = "longitude";
    // 纬度
    public static String latitudeKey = "latitude";
    // 验证状态
    public static String checkStatusKey = "checkStatus";
    // 签约数
    public static String signAmountKey = "signAmount";
    // 转诊数
    public static String transAmountKey = "transAmount";
    // 评分
    public static String appraiseRateKey = "appraiseRate";
    // 点击类型
    public static String clickTypeKey = "clickType";
    // 是否是好友
    public static String isFriendKey = "isfriend";
    // contact 是否刷新
    public static String isContactRefreshKey = "isContactRefresh";
    // message 是否刷新
    public static String isMessageRefreshKey = "isMessageRefresh";
}
