/*
 * Byte constants that name the kinds of crypto device, plus a maximum packet size.
 */
package cymevik.hsmapi;

public class DefineFinalConst {
	public static final int MAX_BUFF = 4096; //最大包的大小
	public static final byte JRIC_MC = 0; //密码卡
	public static final byte JRIC_IC = 1; //智能卡
	public static final byte RACAL = 2;   //RACAL型加密机
	public static final byte EMBED = 3;   //加密密码写入密码卡时使用
}
