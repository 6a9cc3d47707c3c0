package app.media;

import com.milatro.common.SocketAddress;

import java.util.ArrayList;

/**
 * 服务器地址列表
 */
public final class ServerList {

    /** 服务器地址 */
    public static ArrayList<SocketAddress> addresses = new ArrayList<>();

    /** 选定的服务器地址 */
    public static SocketAddress current;
}
