/*
 * Maps integer result codes to fixed message triples and turns a code into display text in two
 * ways: getLocalizedMessage picks one string from an in-memory table by position, while getMessage
 * builds a resource key and passes it to LocaleHelper without using the table. The table is filled
 * once, during class initialization, by the static initializers of the nested code sets, each of
 * which calls register for its codes. The outer static block creates the table and then forces
 * every nested set to initialize, so every entry is present as soon as ErrorCodes has been loaded.
 * Codes come in sets with their own numeric ranges, some negative and some positive, and key
 * building keeps the two signs apart.
 */
package com.ws.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Has only static members; the nested classes are instantiated solely to make the JVM run their
 * static initializers, which is where registration happens.
 */
public class ErrorCodes {

    /**
     * Stores the array under key and returns that same key, so a field written as x =
     * register(code, texts) always equals the code its texts were stored under. Every call reaches
     * here only after messageTable exists: a call from a nested class first triggers ErrorCodes
     * initialization, and that static block assigns the map before it creates any nested class.
     */
    private static int register(int key, String[] array) {
        // A non-null entry means another set already used this key; the printed stack trace shows
        // which registration repeated it, but execution does not stop.
        if (messageTable.get(key) != null) {
            new Throwable().printStackTrace();
        }
        // On a repeated key this put replaces the earlier array, so the later registration's texts
        // win for getLocalizedMessage.
        messageTable.put(key, array);
        return key;
    }

    /**
     * Ignores messageTable: the text comes from LocaleHelper.getString under a key from
     * buildRspCodeKey, so code -103 is looked up as rspCode_103 and code 31000 as rspCode31000.
     * Whether a code has text on this path depends on what LocaleHelper holds for that key, not on
     * register.
     */
    public static String getMessage(int key) {
        return LocaleHelper.getString(ErrorCodes.buildRspCodeKey(key));
    }

    /**
     * Returns the entry at position i of the code's array, with i following the language order
     * described above the static block, so getLocalizedMessage(-103, 2) gives the Korean text
     * registered for -103.
     */
    public static String getLocalizedMessage(int key, int i) {
        String[] array = messageTable.get(key);
        // Unregistered codes fall back to unknownMessages, so getLocalizedMessage(12345, 0)
        // returns "Unknown error" rather than null.
        if (array == null) {
            array = unknownMessages;
        }
        // Positions past the end give an empty string instead of an exception, for example i = 3
        // on any three-element array. A negative i passes this test and the access below throws
        // ArrayIndexOutOfBoundsException.
        if (i >= array.length) {
            return "";
        }
        return array[i];
    }

    /**
     * Builds "rspCode" followed by the code, writing non-positive codes with an underscore in
     * place of the minus sign. The underscore keeps sets apart whose magnitudes overlap:
     * TransactionCodes 1 becomes rspCode1 while NetworkCodes -1 becomes rspCode_1.
     */
    private static String buildRspCodeKey(int key) {
        StringBuilder sb = new StringBuilder();
        sb.append("rspCode");
        // Zero takes the underscore branch because it is not greater than 0, giving rspCode_0. For
        // Integer.MIN_VALUE the negation overflows back to the same negative value, giving
        // rspCode_-2147483648.
        sb.append((key > 0 ? key : "_" + -key));
        return sb.toString();
    }

    /**
     * Shared by all nested sets; within this class it is written only through register, during
     * initialization, and read by getLocalizedMessage. The final modifier fixes the map reference,
     * not its contents.
     */
    protected static final Map<Integer, String[]> messageTable;
    /**
     * Fallback triple returned by getLocalizedMessage for any code missing from messageTable; it
     * has the same three positions as registered arrays.
     */
    public static final String[] unknownMessages;

    /*
     * Each message array is [English, Simplified Chinese, Korean]
     */

    static {
        // Both fields must be assigned before the nested classes below are created, because their
        // initializers call register, which reads and writes messageTable; constructing a set
        // before this point would make its first register call throw a NullPointerException.
        unknownMessages = new String[]{"Unknown error", "未知错误", "알수없는 오류"};
        messageTable = new HashMap();
        // Merely loading a nested class does not run its static initializer, so each one is
        // instantiated here to force registration. Without these lines a set's codes would enter
        // the table only when that class is first used, and until then getLocalizedMessage would
        // return the unknown texts for them. SdkCodes comes first, and its initialization already
        // pulls in CommonCodes through the ok aliases, so the later new CommonCodes() only creates
        // an instance.
        new SdkCodes();
        new CommonCodes();
        new ManagementCodes();
        new ResourceCodes();
        new AccessCodes();
        new OfflineCodes();
        new DeviceCodes();
        new StorageCodes();
        new CommunicationCodes();
        new GroupCodes();
        new VirtualDeviceGroupCodes();
        new GroupIndexCodes();
        new RoomCodes();
        new SceneCodes();
    }

    /**
     * General five-digit codes for format, content, validation, token, password, rate-limit and
     * backend failures. ok and notFound are registered by their field initializers, which run
     * before the static block in textual order, so 0 and 31000 are the first entries of this set.
     */
    public static class CommonCodes {
        public static final int ok = register(0, new String[]{"OK", "OK", "성공"});
        public static final int notFound = register(31000, new String[]{"Not found.", "信息不存在",
                "정보가 없습니다"});

        /**
         * Blank finals assigned inside the static block from register's return value, so each
         * equals the key its texts were stored under.
         */
        public static final int otherError;
        public static final int invalidToken;

        static {
            register(10000, new String[]{"Please check data format.", "数据格式错误！",
                    "데이터형식이 틀립니다！"});
            register(11001, new String[]{"Password format error, length is required 6 - 31. A-Z a-z , . - _ . ! @ # can be used!", "密码格式错误！" +
                    "密码长度6 - 31位，且仅能够包含数字，大小写字母，-_.!@#*，请确认重试", "비밀번호형식이 틀립니다." +
                    "길이 6 – 31번이고 수자,대소문자, -_.!@#* 등도 포함합니다," +
                    "다시하세요!]"});
            register(11002, new String[]{"E-mail format error, please check and retry!", "邮箱格式错误，请确认重试！",
                    "메일형식이 틀립니다,다시하세요！"});
            register(11003, new String[]{"Phone number format error, please confirm the length of 11!", "电话格式错误，请确认是11位手机号码！",
                    "전화번호형식이 틀립니다.길이를 11개 확인하세요！"});
            register(20000, new String[]{"Please check data content.", "数据内容错误！",
                    "데이터내용이 틀립니다！"});
            register(21001, new String[]{"Verification error, please check and retry.", "验证码错误，请确认重试！",
                    "인증번호가 틀립니다,다시하세요！"});
            register(21002, new String[]{"Activation code error, please retrieve a new SMS code or e-mail!", "注册激活码已失效，请重新获取激活短信或者邮件进行重试！",
                    "활성화코드가 이미 실패해서 코드나 메일을 다시 받으세요！"});
            register(21003, new String[]{"Please operate a bit slower and wait.", "请不要太频繁的进行操作"
                    , "조금 더 느리게 작동하고 기다려주세요."});
            register(21004, new String[]{"App verify failed, the app shimay be cracked!", "此终端应用验证失败，App可能被破解！",
                    "인증이 실패합니다,앱을 아마 갈파된다 ！"});
            register(30000, new String[]{"Please check data validation.", "数据不合理！",
                    "데이터가 잘못 됐습니다！"});
            register(31001, new String[]{"User information not found.", "用户信息不存在",
                    "사용자정보가 없습니다"});
            register(31002, new String[]{"Login name not found.", "登录用户名不存在",
                    "계좌명이 없습니다"});
            register(31003, new String[]{"User id not exist!", "用户ID不存在", "사용자ID가  없습니다"});
            register(31004, new String[]{"E-mail is registered", "邮箱已经被注册", "이미 등록된 메일주소입니다"});
            register(31005, new String[]{"Phone number is registered", "电话号码已经被注册",
                    "이미 등록된 전화번호입니다"});
            register(31006, new String[]{"Please use a valid app!", "此终端应用尚未注册，请勿使用非法App！",
                    "합법적 앱을 사용하세요！"});
            register(31007, new String[]{"App-Client not ready!", "此终端应用暂未上线！",
                    "이 터미널 애플리케이션은 아직 온라인 상태가 아닙니다！"});
            register(31008, new String[]{"App-Client status error!", "此终端应用状态异常，请联系应用服务商！",
                    "터미널 응용 프로그램 상태가 비정상이므로 응용 프로그램 서비스 공급자에게 문의하십시오！"});
            register(31010, new String[]{"Already exist!", "信息已存在！",
                    "정보가 이미 있습니다！"});
            // Only 32001 is exposed as invalidToken; 32004, 32005 and 32008 carry the same texts
            // but have no field, so a comparison against invalidToken does not match them.
            invalidToken = register(32001, new String[]{"Token invalid, please execute a valid one!", "Token不合法，请重新获取！",
                    "불법의 Token입니다. 다시 하세요 ！"});
            register(32002, new String[]{"Token is not allowed to access resource!", "Token无法访问指定的资源！",
                    "Token 지정하는 자원을 방문할 수 없습니다！"});
            register(32003, new String[]{"Sorry, permission is denied!", "您没有权限进行这个操作！",
                    "권한이 없습니다！"});
            register(32004, new String[]{"Token invalid, please execute a valid one!", "Token不合法，请重新获取！",
                    "불법의 Token입니다. 다시 하세요 ！"});
            register(32005, new String[]{"Token invalid, please execute a valid one!", "Token不合法，请重新获取！",
                    "불법의 Token입니다. 다시 하세요 ！"});
            register(32006, new String[]{"Auth token invalid, please execute a valid one!", "授权Token不合法，请重新获取！",
                    "불법의 Token입니다. 다시 하세요 ！"});
            register(32007, new String[]{"Refresh token invalid, please execute a valid one!", "刷新Token不合法，请重新获取！",
                    "불법의 Token입니다. 다시 하세요 ！"});
            register(32008, new String[]{"Token invalid, please execute a valid one!", "Token不合法，请重新获取！",
                    "불법의 Token입니다. 다시 하세요 ！"});
            register(32009, new String[]{"Captcha required!", "请提供验证码！",
                    "인증 코드를 입력하십시오！"});
            register(32010, new String[]{"ecurity code required!", "请提供安全码！",
                    "인증 코드를 입력하십시오！"});
            register(32011, new String[]{"Env invalid.", "验证环境失败！",
                    "환경이 실패했는지 확인하십시오."});
            register(32012, new String[]{"Captcha invalid!", "验证码错误！",
                    "인증 코드 오류！"});
            register(32013, new String[]{"Security code invalid!", "安全码错误！",
                    "보안 코드 오류！"});
            register(32100, new String[]{"Sorry, your account is abnormal!", "您的用户状态异常！", ""});
            register(32101, new String[]{"Sorry, the status is invalid!", "状态异常!", "비정상 상태!"});
            register(33001, new String[]{"Password incorrect, please check password and retry!", "密码错误，请确认并重试！",
                    "비밀번호가 틀립니다,검사하고 다시 하세요！"});
            register(33002, new String[]{"Please do password-forgotten flow before!", "若需要找回密码，请首先开始找回密码流程！",
                    "비밀번호 찾으려면 절차를 따라 하세요！"});
            register(34000, new String[]{"arget too many!", "目标对象太多！",
                    "목표가 너무 많습니다!"});
            register(40000, new String[]{"OAuth error", "授权错误！",
                    "권한부여가 틀립니다！"});
            register(40001, new String[]{"Oauth token not exist, retry later.", "授权Token不存在，请获取重试！",
                    "권한부여하는 Token없습니다，다시하세요！"});
            register(40002, new String[]{"Oauth token invalid, retry later.", "授权Token无效，请重新获取重试！",
                    "권한부여하는Token무효입니다，다시하세요！"});
            register(51000, new String[]{"Operation out of limit, please operate check and retry later.", "操作超出限制，请核对稍后重试！",
                    "작업이 한도를 초과했습니다. 나중에 다시 확인하고 다시 시도하십시오!"});
            register(51010, new String[]{"Request is too frequent, please try again later.", "请求太频繁了，请稍后重试！",
                    "요청이 너무 잦습니다. 나중에 다시 시도하십시오."});
            register(51011, new String[]{"Operation out of resource limit, please check.", "资源超限，请检查！",
                    "리소스가 한계를 벗어났습니다. 확인하십시오."});
            register(51020, new String[]{"Resource is out of date.", "资源已过期！",
                    "리소스가 만료되었습니다。"});
            register(52010, new String[]{"Resource is out of date.", "操作暂不支持！",
                    "리소스가 만료되었습니다。"});
            register(90000, new String[]{"System internal error!", "系统内部错误",
                    "시스템의 내부오류가 있습니다"});
            register(90001, new String[]{"Email system error", "邮件系统错误",
                    "메일 시스템이 틀립니다"});
            register(90002, new String[]{"Message system error", "消息系统错误",
                    "정보 시스템이 틀립니다"});
            register(91000, new String[]{"Mysql error.", "数据库错误！",
                    "데이터 베이스가 틀립니다！"});
            register(91001, new String[]{"Mysql data is locked.", "数据库访问锁定！",
                    "데이터 베이스의 방문을 잠겨져 있습니다！"});
            register(92000, new String[]{"MongoDB error", "Mongo DB 错误！",
                    "Mongo DB 틀립니다！"});
            register(93000, new String[]{"Redis error.", "Redis 错误！",
                    "Redis틀립니다！"});

            register(98000, new String[]{"Binary server error!", "二进制服务错误！",
                    "이진법이 틀립니다！"});
            // otherError takes 99999 from register, the last code this set stores.
            otherError = register(99999, new String[]{"Other error.", "其他错误！",
                    "다른 오류！"});
        }
    }

    /**
     * Holds a single code for a group index beyond what a device supports.
     */
    public static class GroupIndexCodes {
        public static final int indexOutOfRange;
        static {
            register(-350, new String[]{"The group index is out of range", "群组索引已经超出设备支持的范围",
                    "그룹 색인이 장치 지원 범위를 벗어남"});
            // The field repeats the literal instead of using register's return value, so changing
            // the key on the line above also requires changing this assignment, or the field and
            // the table entry will disagree. The same rule applies to every field below that is
            // set from a literal.
            indexOutOfRange = -350;
        }
    }
    /**
     * Registers 610000 without exposing a field, so callers can reach it only by its number.
     */
    public static class OfflineCodes {

        static {
            register(610000, new String[]{"Device Offline.", "设备不在线！",
                    "장치가 온라인이 아닙니다！"});
        }
    }

    /**
     * Six-digit codes beginning with 53 for group membership and access.
     */
    public static class AccessCodes {
        public static final int noAccessPermission;

        static {
            register(531001, new String[]{"Group not exist.", "群组不存在！",
                    "그룹이 없습니다！"});
            register(531002, new String[]{"Group already exist.", "群组已经存在！",
                    "그룹이 이미 있습니다！"});
            register(531003, new String[]{"User not found", "用户不存在！",
                    "사용자가 없습니다！"});
            register(531004, new String[]{"User already exist.", "用户已经存在！",
                    "사용자가 이미 있습니다！"});
            register(532001, new String[]{"No access permission.", "无访问授权！",
                    "방문권한이 없습니다！"});
            // Must stay equal to the key registered on the line above, because it is set from a
            // literal.
            noAccessPermission = 532001;
            register(532002, new String[]{"Bind failed between group and network.", "群组与网络绑定错误",
                    "그룹은 네트워크와 연동실패합니다"});
            register(532003, new String[]{"Owner of group cannot quit, please transfer to others or dismiss it.", "创建者不能退出群组，请先转让关系，或者撤销群组！",
                    "만든 사람은 그룹에서 탈퇴하면 안됩니다.우선 관계를 양도하고 혹은 그룹을 취소하세요！"});
        }
    }

    /**
     * Codes beginning with 33 for missing resources and configuration; no fields are exposed.
     * 332001 carries the same texts as AccessCodes 532001 under a different key.
     */
    public static class ResourceCodes {

        static {
            register(331001, new String[]{"Resource not found.", "资源不存在！",
                    "자원이 없습니다！"});
            register(331002, new String[]{"App config not exist.", "App配置信息不存在！",
                    "App 배치정보가 없습니다！"});
            register(331003, new String[]{"App network config not exist.", "App网络配置信息不存在！",
                    "App 네트워크의 배치정보가 없습니다！"});
            register(332001, new String[]{"No access permission.", "无访问授权！",
                    "방문권한이 없습니다！"});
        }
    }

    /**
     * Codes in the 23xxxx and 28xxxx ranges for networks, users, shares, devices, routes and
     * transaction configuration; four of them are exposed through fields set from literals.
     */
    public static class ManagementCodes {
        public static final int networkIdNotExist;
        public static final int userIdExists;
        public static final int shareNotExist;
        public static final int networkNameTooLong;

        static {
            register(231001, new String[]{"Network ID not exist.", "网络ID不存在，请重试！",
                    "ID가 없습니다,다시하세요！"});
            // Set from the literal just registered; keep the two in step.
            networkIdNotExist = 231001;
            register(231002, new String[]{"Network ID already exist.", "网络ID已经存在，请重试！",
                    "ID가 이미 존재했으니 다시하세요！"});
            register(231003, new String[]{"User ID not found.", "用户ID不存在！",
                    "사용자의 ID가 없습니다！"});
            register(231004, new String[]{"User ID already exist.", "用户ID已经存在！",
                    "사용자의ID가 이미 있습니다！"});
            userIdExists = 231004;
            register(231005, new String[]{"Share not exist.", "网络分享不存在，请重新设置！",
                    "네트워크 공유가 없습니다.다시 설치하세요！"});
            shareNotExist = 231005;
            register(231006, new String[]{"Device not found.", "设备不存在！",
                    "장치가 없습니다！"});
            register(231007, new String[]{"Group not found.", "群组不存在！",
                    "그룹이 없습니다！"});
            register(231008, new String[]{"Lan not found.", "局域网络不存在！",
                    "네트워크가 없습니다！"});
            register(231009, new String[]{"Device not online now.", "设备未上线！",
                    "장치가 등록되지 않습니다！"});
            register(231010, new String[]{"Route info not found.", "路由信息不存在",
                    "라우팅정보가 없습니다!]"});

            register(231011, new String[]{"Network name length is larger than 30", "网络名称太长，超过了30个字符",
                    "네트워크 이름이 너무 길어서 30자를 초과합니다"});
            // The 30-character limit appears only in the message texts; nothing in this class
            // checks a name's length.
            networkNameTooLong = 231011;

            register(232001, new String[]{"No access permission", "访问未授权！",
                    "방문권한이 없습니다！"});
            register(233001, new String[]{"Password incorrect.", "访问密码错误！",
                    "비밀번호 틀립니다！"});
            register(281001, new String[]{"Transaction is not supported(uri not found).", "事务不支持，请考虑升级程序！",
                    "지원하지 않습니다！업그레이드 하세요!"});
            register(281002, new String[]{"Transaction config not found.", "事务配置不存在，请检查重试！",
                    "배치가 없습니다,검사하고 다시하세요！"});
            register(281003, new String[]{"Transaction config already exist.", "事务配置已经存在！",
                    "배치가 이미 있습니다！"});
            register(281004, new String[]{"Short ID already exist!", "短ID已经存在", "짧은ID가 이미 있습니다 "});

            register(282002, new String[]{"Transaction not support REPLACE method.", "事务不支持 REPLACE 方法！",
                    "REPLACE 방법을 지원하지 않습니다！"});
        }

    }

    /**
     * Groups the SDK-side sets; its static block runs when the outer block creates an instance,
     * and it in turn forces its three nested sets to initialize.
     */
    public static class SdkCodes {

        static {
            // This order is the registration order: NetworkCodes stores -1 to -10, then
            // TransactionCodes, whose ok field triggers CommonCodes initialization before its own
            // codes are stored, then OperationCodes stores 101 to 111.
            new NetworkCodes();
            new TransactionCodes();
            new OperationCodes();
        }

        /**
         * Operation-level results from 101 to 111; each field takes register's return value and so
         * always equals its key.
         */
        public static class OperationCodes {
            /**
             * Aliases code 0 instead of registering it again. CommonCodes.ok is not a compile-time
             * constant, so reading it initializes CommonCodes if that has not happened yet.
             */
            public static final int ok = CommonCodes.ok;
            public static final int timeout = register(101, new String[]{"Timeout.", "超时啦！", "Timeout."});
            public static final int parametersError = register(102, new String[]{"Parameters error!", "参数错误!", "Parameters error!"});
            public static final int errorOccurred = register(103, new String[]{"Error occur!", "发生错误啦!", "Error occur!"});
            public static final int illegalOperation = register(104, new String[]{"Illega operation!", "非法操作!", "Illegal operation!"});
            public static final int operationNotSupported = register(105, new String[]{"Operation not support!", "操作不支持！", "Operation not support!"});
            public static final int targetNotExist = register(106, new String[]{"Operation target does not exist!", "操作对象不存在！", "Operation target does not exist"});
            public static final int systemBusy = register(107, new String[]{"System is busy", "系统繁忙", "System is busy"});
            public static final int partialOperationFailed = register(108, new String[]{"Partial operation failed", "部分操作失败", "Partial operation failed"});
            public static final int partialOperationTimedOut = register(109, new String[]{"Partial operation timed out", "部分操作超时", "Partial operation timed out"});
            public static final int operationFailed = register(110, new String[]{"Operation failed", "操作失败", "Operation failed"});
            public static final int operationRejected = register(111, new String[]{"Operation was rejected!", "操作被拒绝!", "Operation was rejected!"});
        }

        /**
         * Transaction outcomes from 1 to 12 plus 193, kept outside OperationCodes' 101 to 111
         * range so no key is registered twice.
         */
        public static class TransactionCodes {
            /**
             * Because the outer block's path creates TransactionCodes before OperationCodes, this
             * read is the one that runs CommonCodes initialization.
             */
            public static final int ok = CommonCodes.ok;
            public static final int transactionTimeout = register(1, new String[]{"Transaction timeout!", "事务处理超时！", "Transaction timeout!"});
            public static final int transactionError = register(2, new String[]{"Transaction error!", "事务处理错误!", "Transaction error!"});
            public static final int transactionRejected = register(3, new String[]{"Transaction was rejected!", "事务被拒绝!", "Transaction was rejected!"});
            public static final int parametersError = register(4, new String[]{"Parameters error", "参数错误！", "Parameters error"});
            public static final int transactionFailed = register(5, new String[]{"Transaction failed", "事务处理失败！", "Transaction failed!"});
            public static final int queueFull = register(6, new String[]{"Transaction queue ifs full!", "事务队列已满！", "Transaction queue ifs full!"});
            public static final int transactionTargetNotExist = register(7, new String[]{"Transaction target do not exists!", "事务对象不存在!", "Transaction target do not exists!"});
            public static final int transactionTargetExists = register(8, new String[]{"Transaction target already exists!", "事务对象已存在", "Transaction target already exists!"});
            public static final int permissionDenied = register(9, new String[]{"Permission denied!", "无操作权限!", "Permission denied!"});
            public static final int transactionTargetNoResponse = register(10, new String[]{"Transaction target do not response!", "操作对象无响应！", "Transaction target do not response!"});
            public static final int transactionNotSupported = register(11, new String[]{"Transaction is not supported!", "暂不支持此事务!", "Transaction is not supported!"});
            public static final int networkNull = register(12, new String[]{"Network is null!", "网络为空！", "Network is null!"});
            public static final int deviceResponseError = register(193, new String[]{"Device response error!", "设备响应失败!", "Device response error!"});
        }

        /**
         * Negative codes -1 to -10 for connectivity and server-response handling, which
         * buildRspCodeKey writes as rspCode_1 through rspCode_10.
         */
        public static class NetworkCodes {
            public static final int internetUnreachable = register(-1, new String[]{"Internet is unreachable!", "无法联网!", "Internet is unreachable!"});
            public static final int unknownNetworkError = register(-2, new String[]{"Unknown", "未知原因，联网失败！", "Unknown"});
            public static final int serverDataFormatWrong = register(-3, new String[]{"The data format returned by the server is wrong！", "服务器返回数据格式不正确！",
                    "The data format returned by the server is wrong！"});
            public static final int ioError = register(-4, new String[]{"IO error!", "IO 错误！", "IO error!"});
            public static final int formatError = register(-5, new String[]{"Format error!", "格式错误！", "Format error!"});
            public static final int serverDataWrong = register(-6, new String[]{"Thr data return fro server is wrong!", "服务器返回数据错误!", "Thr data return fro server is wrong!"});
            /**
             * -6, -7 and -8 share identical texts, so getLocalizedMessage gives the same string
             * for all three and only the numeric code tells them apart.
             */
            public static final int serverDataWrongAgain = register(-7, new String[]{"Thr data return fro server is wrong!", "服务器返回数据错误!", "Thr data return fro server is wrong!"});
            public static final int serverDataWrongOnceMore = register(-8, new String[]{"Thr data return fro server is wrong!", "服务器返回数据错误!", "Thr data return fro server is wrong!"});
            public static final int localParameterError = register(-9, new String[]{"Local parameter handling error!", "本地参数处理错误!", "Local parameter handling error!"});
            public static final int loginRequired = register(-10, new String[]{"You must login in order to use share function!", "分享功能需要登录!", "You must login in order to use share function!"});
        }
    }

    /**
     * Storage codes -150 to -152, each exposed through a field set from its literal right after
     * registration.
     */
    public static class StorageCodes {
        public static final int clearFailed;
        public static final int saveFailed;
        public static final int deviceGroupInfoNotExist;

        static {
            register(-150, new String[]{"Failed to clear old information.", "清除存储信息失败",
                    "오래된 정보를 지우지 못했습니다."});
            clearFailed = -150;
            register(-151, new String[]{"Failed to save, please check the data.", "存储失败，请检查参数",
                    "저장 실패, 매개 변수를 확인하십시오."});
            saveFailed = -151;

            register(-152, new String[]{"Device group information does not exist. Try syncing the network and try again later", "设备群组信息不存在，请尝试同步网络，稍后重试",
                    "장치 그룹 정보가 없습니다. 네트워크 동기화를 시도한 후 나중에 다시 시도하십시오."});
            deviceGroupInfoNotExist = -152;

        }
    }

    /**
     * Device codes -100 to -112. invalidAddressNull is set by its field initializer, which runs
     * before the static block, so -100 is stored first; -101, -102 and -108 are registered without
     * fields.
     */
    public static class DeviceCodes {
        public static final int invalidAddressNull = register(-100, new String[]{"Device does not have a valid address(null).", "设备地址无效(null)", "기기 주소가 잘못되었습니다(null)"});
        public static final int deviceNoResponse;
        public static final int deviceError;
        public static final int invalidNetworkInfo;
        public static final int deviceJoinFailed;
        public static final int deviceBusy;
        public static final int associatedDeviceNotExist;
        public static final int deviceParamsWrong;
        public static final int invalidDeviceId;
        public static final int deviceNotExist;


        static {
            register(-101, new String[]{"Device does not have a valid address", "设备地址无效", "기기 주소가 잘못되었습니다"});
            register(-102, new String[]{"Device is not connected", "设备无法连接", "장치를 연결할 수 없습니다"});

            register(-103, new String[]{"Device did not response", "设备未响应,清检查设备是否在线并正常工作，稍后重试", "장치가 응답하지 않습니다"});
            deviceNoResponse = -103;
            register(-104, new String[]{"Device error", "设备发生错误", "장치 오류"});
            deviceError = -104;
            register(-105, new String[]{"Invalid network access information", "设备入网信息错误", "장치 네트워크 액세스 정보 오류"});
            invalidNetworkInfo = -105;
            register(-106, new String[]{"Device join failure", "设备入网失败", "장치가 네트워크에 액세스하지 못했습니다."});
            deviceJoinFailed = -106;
            register(-107, new String[]{"Device is busy now, try again later", "设备繁忙，请稍后重试", "장비가 사용 중입니다. 나중에 다시 시도하십시오"});
            deviceBusy = -107;

            register(-108, new String[]{"Communication with device failed， try again later", "与设备通信失败，请稍后重试", "기기와의 통신에 실패했습니다. 나중에 다시 시도하십시오"});
            register(-109, new String[]{"The associated device does not exist. Try syncing the network and try again later", "关联设备不存在，请尝试同步网络，稍后重试", "연결된 장치가 없습니다. 네트워크 동기화를 시도한 후 나중에 다시 시도하십시오."});
            associatedDeviceNotExist = -109;
            register(-110, new String[]{"Device parameters are wrong, please try syncing the network and try again later", "设备参数错误，请尝试同步网络，稍后重试", "기기 매개 변수가 잘못되었습니다. 네트워크를 동기화 한 후 나중에 다시 시도하십시오."});
            deviceParamsWrong = -110;
            register(-111, new String[]{"Invalid device id , please try syncing the network and try again later", "设备id错误，请尝试同步网络，稍后重试", "기기 ID가 잘못되었습니다. 네트워크 동기화를 시도한 후 나중에 다시 시도하십시오."});
            invalidDeviceId = -111;
            register(-112, new String[]{"Device does not exist, please try syncing the network and try again later", "设备不存在，请尝试同步网络，稍后重试", "기기가 존재하지 않습니다. 네트워크를 동기화 한 다음 나중에 다시 시도하십시오."});
            deviceNotExist = -112;
        }
    }

    /**
     * Codes -300 to -305 for operations a device does not support; -305 is registered without a
     * field.
     */
    public static class VirtualDeviceGroupCodes {
        public static final int addToGroupNotSupported;
        public static final int associationNotSupported;
        public static final int groupingNotSupported;
        public static final int groupCountLimitReached;
        public static final int sceneWriteNotSupported;

        static {
            register(-300, new String[]{"Do not add a virtual device into a group", "此设备不支持加入群组", "이 기기는 그룹 가입을 지원하지 않습니다"});
            addToGroupNotSupported = -300;

            register(-301, new String[]{"This device does not support associating other devices", "此设备不支持关联其他设备", "이 장치는 다른 장치 연결을 지원하지 않습니다"});
            associationNotSupported = -301;

            register(-302, new String[]{"This device does not support grouping", "此设备不支持群组联动", "이 장치는 그룹 연결을 지원하지 않습니다"});
            groupingNotSupported = -302;

            register(-303, new String[]{"The number of groups that the device has joined has reached the upper limit.", "设备加入的群组数量已经达到上限", "장치가 가입 한 그룹 수가 상한에 도달했습니다."});
            groupCountLimitReached = -303;

            register(-304, new String[]{"This device does not support writing scene data", "设备不支持写入场景数据", "장치는 장면 데이터 쓰기를 지원하지 않습니다."});
            sceneWriteNotSupported = -304;

            register(-305, new String[]{"Do not delete the 'All' group", "请不要删除‘全部’群组", "'전체'그룹을 삭제하지 마십시오"});
        }
    }

    /**
     * Communication and encoding codes -200 to -205, each exposed through a field set from its
     * literal except -201.
     */
    public static class CommunicationCodes {
        public static final int deviceCommFailed;
        public static final int utf8NotSupported;
        public static final int networkNotSelected;
        public static final int networkMismatch;
        public static final int sceneIdTimeout;


        static {
            register(-200, new String[]{"Communication with device failed， try again later", "与设备通信失败，请稍后重试", "기기와의 통신에 실패했습니다. 나중에 다시 시도하십시오"});
            deviceCommFailed = -200;
            // Repeats the texts of DeviceCodes -109 under a different key, so the two codes
            // produce the same message.
            register(-201, new String[]{"The associated device does not exist. Try syncing the network and try again later", "关联设备不存在，请尝试同步网络，稍后重试", "연결된 장치가 없습니다. 네트워크 동기화를 시도한 후 나중에 다시 시도하십시오."});
            register(-202, new String[]{"You phone seems not supports encoding UTF-8", "你的手机似乎不支持UTF-8编码", "전화가 UTF-8 인코딩을 지원하지 않습니다"});
            utf8NotSupported = -202;
            register(-203, new String[]{"Error occurred, the network is null, please select the network first", "请先选择使用的网络", "먼저 사용할 네트워크를 선택하십시오"});
            networkNotSelected = -203;
            register(-204, new String[]{"Network is not the same with target", "网络不一致", "네트워크 불일치"});
            networkMismatch = -204;
            register(-205, new String[]{"Assignment of scene short id timeout, try again later", "生成场景ID超时,请稍后重试", "장면 ID 할당 작업 시간이 초과되었습니다. 나중에 다시 시도하십시오"});
            sceneIdTimeout = -205;
        }
    }

    /**
     * Codes -250 and -251 for group deletion and lookup, with fields set from literals.
     */
    public static class GroupCodes {
        public static final int groupNotEmpty;
        public static final int groupNotExist;

        static {
            register(-250, new String[]{"Group is not empty, please delete items inside first", "群组内还有设备，请先移除这些设备", "그룹에 장치도 있습니다. 먼저 장치를 제거하십시오."});
            groupNotEmpty = -250;
            register(-251, new String[]{"Group does not exist, please check it", "目标群组不存在，请检查", "대상 그룹이 존재하지 않습니다. 확인하십시오"});
            groupNotExist = -251;
        }
    }

    /**
     * Holds the single code -400, registered and exposed as roomNotExist.
     */
    public static class RoomCodes {
        public static final int roomNotExist;

        static {
            register(-400, new String[]{"The room doest not exist", "房间不存在", "객실이 없습니다"});
            roomNotExist = -400;
        }
    }

    /**
     * Holds the single code -450; like the other one-code sets it only registers the code and
     * exposes the literal.
     */
    public static class SceneCodes {
        public static final int sceneNotExist;

        static {
            register(-450, new String[]{"The scene doest not exist", "场景不存在", "장면이 존재하지 않습니다"});
            sceneNotExist = -450;
        }
    }
}
