package mohammad.adib.asnap;

public final class R {
    public static final class anim {
        public static final int press=0x7f040000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int ics_blue=0x7f050000;
    }
    public static final class drawable {
        public static final int border=0x7f020000;
        public static final int border_focused=0x7f020001;
        public static final int close=0x7f020002;
        public static final int corner1=0x7f020003;
        public static final int corner2=0x7f020004;
        public static final int corner3=0x7f020005;
        public static final int corner4=0x7f020006;
        public static final int done=0x7f020007;
        public static final int gotit=0x7f020008;
        public static final int hide=0x7f020009;
        public static final int ic_action_photo=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
        public static final int icon=0x7f02000c;
        public static final int root=0x7f02000d;
    }
    public static final class id {
        public static final int body=0x7f070013;
        public static final int checkBox=0x7f070017;
        public static final int close=0x7f070012;
        public static final int content=0x7f07000d;
        public static final int corner=0x7f070014;
        public static final int corner_r4=0x7f07000a;
        public static final int deleteButton=0x7f070005;
        public static final int description=0x7f070007;
        public static final int done=0x7f070018;
        public static final int hide=0x7f070011;
        public static final int icon=0x7f070006;
        public static final int imageView1=0x7f07000b;
        public static final int imageView2=0x7f070019;
        public static final int linearLayout1=0x7f070002;
        public static final int ll=0x7f070008;
        public static final int ll0=0x7f070015;
        public static final int ll1=0x7f070016;
        public static final int llD=0x7f070000;
        public static final int preview=0x7f070001;
        public static final int saveButton=0x7f070003;
        public static final int shareButton=0x7f070004;
        public static final int textView1=0x7f070009;
        public static final int textView2=0x7f07000c;
        public static final int title=0x7f070010;
        public static final int titlebar=0x7f07000e;
        public static final int window_icon=0x7f07000f;
    }
    public static final class layout {
        public static final int dialog=0x7f030000;
        public static final int drop_down_list_item=0x7f030001;
        public static final int region=0x7f030002;
        public static final int simple=0x7f030003;
        public static final int system_window_decorators=0x7f030004;
        public static final int tutorial=0x7f030005;
    }
    public static final class string {
        public static final int app_name=0x7f060004;
        public static final int close=0x7f060002;
        public static final int corner=0x7f060003;
        public static final int hide=0x7f060001;
        public static final int window_icon=0x7f060000;
    }
}
