/*
 * Maps native ffmpeg error numbers to enum constants that carry a readable message, and
 * valueOf(int) looks a constant up by its number.
 */
package com.ximalaya.android.recordmodule;

public enum Error {
    AVERROR_BSF_NOT_FOUND(-1179861752, "找不到BSF"),
    AVERROR_BUG(-558323010, "ffmpeg错误"),
    AVERROR_DECODER_NOT_FOUND(-1128613112, "找不到解码器"),
    AVERROR_DEMUXER_NOT_FOUND(-1296385272, "找不到De混流器"),
    AVERROR_ENCODER_NOT_FOUND(-1129203192, "找不到编码器"),
    AVERROR_EOF(-541478725, "文件读到了末尾"),
    AVERROR_EXIT(-1414092869, "ffmpeg退出"),
    AVERROR_FILTER_NOT_FOUND(-1279870712, "找不到过滤器"),
    AVERROR_INVALIDDATA(-1094995529, "解码错误"),
    AVERROR_EAGAIN(-11, "配乐解码错误,请更换配乐AGAIN"),
    AVERROR_MUXER_NOT_FOUND(-1481985528, "找不到混流器"),
    AVERROR_OPTION_NOT_FOUND(-1414549496, "找不到选项"),
    AVERROR_PATCHWELCOME(-1163346256, "欢迎补丁"),
    AVERROR_PROTOCOL_NOT_FOUND(-1330794744, "找不到协议"),
    AVERROR_STREAM_NOT_FOUND(-1381258232, "找不到音乐信息"),
    AVERROR_BUG2(-541545794, "ffmpeg错误2"),
    AVERROR_UNKNOWN(-1313558101,"ffmpeg未知错误");

    int errNum;
    String detail;

    Error(int errNum, String detail) {
        this.errNum = errNum;
        this.detail = detail;
    }

    public int getErrNum() {
        return errNum;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * Searches all constants in order. An unknown number returns null, so callers must check the
     * result before calling getDetail.
     */
    public static Error valueOf(int errNum) {
        for (Error e : values()) {
            if (e.getErrNum() == errNum) {
                return e;
            }
        }
        return null;
    }
}
