package com.obsarel.dsp;

/** 自动生成的Android使用到的变量类*/
public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
    }
    public static final class drawable {
        public static final int connect=0x7f02001f;
        public static final int down=0x7f020020;
        public static final int ic_launcher=0x7f020021;
        public static final int left=0x7f020022;
        public static final int logo=0x7f020023;
        public static final int right=0x7f020024;
        public static final int up=0x7f020028;
    }
    public static final class id {
        public static final int action_settings=0x7f090060;
        /** 连接 */
        public static final int btn_connect=0x7f09005a;
        /** 按钮1 */
        public static final int button_1=0x7f09005b;
        /** 按钮2 */
        public static final int button_2=0x7f09005c;
        /** 按钮3 */
        public static final int button_3=0x7f09005d;
        /** 按钮4 */
        public static final int button_4=0x7f09005e;
        /** 下键 */
        public static final int iv_down=0x7f090057;
        /** 左键 */
        public static final int iv_left=0x7f090058;
        /** logo */
        public static final int iv_logo=0x7f090054;
        /** 右键 */
        public static final int iv_right=0x7f090059;
        /** 上键 */
        public static final int iv_up=0x7f090056;
        public static final int layout=0x7f090055;
        /** 数据显示界面 */
        public static final int tv_msg_data=0x7f09005f;
    }
    public static final class layout {
        public static final int activity_help=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int bluetooth_main=0x7f030003;
    }
    public static final class menu {
        public static final int main=0x7f0a0000;
    }
    public static final class string {
        public static final int action_settings=0x7f050002;
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050001;
        public static final int ble_not_supported=0x7f050003;
        public static final int label_data=0x7f050004;
        public static final int label_device_address=0x7f050005;
        public static final int label_state=0x7f050006;
        public static final int no_data=0x7f050007;
        public static final int connected=0x7f050008;
        public static final int disconnected=0x7f050009;
        public static final int title_devices=0x7f05000a;
        public static final int error_bluetooth_not_supported=0x7f05000b;
    }
    public static final class style {
        /** Base application theme. */
        public static final int AppBaseTheme=0x7f060000;
        /** Application theme. */
        public static final int AppTheme=0x7f060001;
    }
}
