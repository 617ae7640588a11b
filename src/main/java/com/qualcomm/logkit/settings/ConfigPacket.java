/*
 * Builds and parses fixed 128-byte log configuration messages in two layouts. A per-log message
 * holds type, log id, enable, level, two little-endian ints (time and size), a 16-byte name and a
 * 100-byte filter. A global message drops the id and holds a 117-byte path instead. The static
 * builders write a layout, and the constructor reads the first byte to pick which inner parser
 * fills its field, leaving the other field null.
 */
package com.qualcomm.logkit.settings;

public class ConfigPacket {
    public byte msg_type;

    public qlog_conf logConfig;
    public qlog_global_conf logGlobalConfig;

    public ConfigPacket( byte[] buf ) {
        msg_type = buf[0];
        switch( msg_type ) {
            // The cast is needed because msg_type is a signed byte: 0x81 as an int is 129 and
            // would never match, while (byte)0x81 is -127. Types 0x01, 0x02 and 0x81 pick the
            // per-log layout, 0x03, 0x04 and 0x83 the global one, and any other type leaves both
            // fields null.
            case(byte)0x81:
            case 0x01:
            case 0x02:
                logConfig = new qlog_conf( buf );
                break;
            case(byte)0x83:
            case 0x03:
            case 0x04:
                logGlobalConfig = new qlog_global_conf( buf );
                break;
            default:
                break;
        }
    }

    public static byte[] getConfigBytes( byte msg_type,
                               byte logid,
                               byte enable,
                               byte loglevel,
                               int time,
                               int size,
                               String logname,
                               String filter_str ) {
        // Offsets are header 0–3, time 4–7, size 8–11, name from 12 and filter from 28, giving
        // 4+4+4+16+100 = 128.
        byte[] sendbuf = new byte[128];
        int i = 0;
        sendbuf[i++] = msg_type;
        sendbuf[i++] = logid;
        sendbuf[i++] = enable;
        sendbuf[i++] = loglevel;
        // Little-endian order: time 0x01020304 is written as 04 03 02 01.
        sendbuf[i++] = (byte)( time &0xff );
        sendbuf[i++] = (byte)( ( time >> 8 ) &0xff );
        sendbuf[i++] = (byte)( ( time >> 16 ) &0xff );
        sendbuf[i++] = (byte)( ( time >> 24 ) &0xff );
        sendbuf[i++] = (byte)( size &0xff );
        sendbuf[i++] = (byte)( ( size >> 8 ) &0xff );
        sendbuf[i++] = (byte)( ( size >> 16 ) &0xff );
        sendbuf[i++] = (byte)( ( size >> 24 ) &0xff );
        for( int k = 0; k < logname.getBytes().length; k++ ) {
            sendbuf[i++] = logname.getBytes()[k];
        }
        // Padding only advances i, and the new array is already zeroed. A name longer than 16
        // bytes or a filter longer than 100 (in the default charset) shifts later fields and can
        // run past the 128-byte buffer.
        for( int k = 0; k < 16 -  logname.getBytes().length ; k++ ) {
            i++;
        }
        for( int k = 0; k < filter_str.getBytes().length; k++ ) {
            sendbuf[i++] = filter_str.getBytes()[k];
        }
        for( int k = 0; k < 100 -  filter_str.getBytes().length ; k++ ) {
            i++;
        }
        return sendbuf;
    }

    public static byte[] getGlobleConfigBytes( byte msg_type,
                                byte enable,
                                byte loglevel,
                                int time,
                                int size,
                                String log_path ) {
        // Global offsets are header 0–2, time 3–6, size 7–10 and path 11–127, giving 3+8+117 =
        // 128.
        byte[] sendbuf = new byte[128];
        int i = 0;
        sendbuf[i++] = msg_type;
        sendbuf[i++] = enable;
        sendbuf[i++] = loglevel;
        sendbuf[i++] = (byte)( time &0xff );
        sendbuf[i++] = (byte)( ( time >> 8 ) &0xff );
        sendbuf[i++] = (byte)( ( time >> 16 ) &0xff );
        sendbuf[i++] = (byte)( ( time >> 24 ) &0xff );
        sendbuf[i++] = (byte)( size &0xff );
        sendbuf[i++] = (byte)( ( size >> 8 ) &0xff );
        sendbuf[i++] = (byte)( ( size >> 16 ) &0xff );
        sendbuf[i++] = (byte)( ( size >> 24 ) &0xff );
        for( int k = 0; k < log_path.getBytes().length; k++ ) {
            sendbuf[i++] = log_path.getBytes()[k];
        }
        for( int k = 0; k < 117 -  log_path.getBytes().length ; k++ ) {
            i++;
        }
        return sendbuf;
    }

    /**
     * Non-static inner class, so it needs an enclosing ConfigPacket. It reads back the offsets
     * getConfigBytes writes, so buf must hold at least 128 bytes.
     */
    public class qlog_conf {
        public byte msg_type;
        public byte logid;

        public byte enable;
        public byte loglevel;
        public int time;
        public int size;

        public byte [] logname = new byte[16];
        public byte [] filter_str = new byte[100];

        public qlog_conf ( byte[] buf ) {
            int i = 0;
            msg_type = buf[i++];
            logid = buf[i++];
            enable = buf[i++];
            loglevel = buf[i++];
            // Each byte is masked with 0xff before shifting so it does not sign-extend; unmasked,
            // 0x80 would add 0xFFFFFF80.
            time = buf[i++]&0xff;
            time |= ( buf[i++] & 0xff ) << 8;
            time |= ( buf[i++] & 0xff ) << 16;
            time |= ( buf[i++] & 0xff ) << 24;
            size = buf[i++]&0xff;
            size |= ( buf[i++] & 0xff ) << 8;
            size |= ( buf[i++] & 0xff ) << 16;
            size |= ( buf[i++] & 0xff ) << 24;
            // Name and filter are copied raw at full width, zero padding included.
            for( int k = 0; k < 16; k++ ) {
                logname[k] = buf[i++];
            }
            for( int k = 0; k < 100; k++ ) {
                filter_str[k] = buf[i++];
            }
        }
    }

    /**
     * Mirrors getGlobleConfigBytes, so buf must hold at least 128 bytes.
     */
    public class qlog_global_conf {
        public byte msg_type;
        public byte enable;
        public byte loglevel;
        public int time;
        public int size;
        public byte [] log_path = new byte[117];

        public qlog_global_conf ( byte[] buf ) {
            int i = 0;
            msg_type = buf[i++];
            enable = buf[i++];
            loglevel = buf[i++];
            time = buf[i++]&0xff;
            time |= ( buf[i++] & 0xff ) << 8;
            time |= ( buf[i++] & 0xff ) << 16;
            time |= ( buf[i++] & 0xff ) << 24;
            size = buf[i++]&0xff;
            size |= ( buf[i++] & 0xff ) << 8;
            size |= ( buf[i++] & 0xff ) << 16;
            size |= ( buf[i++] & 0xff ) << 24;
            for( int k = 0; k < 117; k++ ) {
                log_path[k] = buf[i++];
            }
        }

  
    }

}
