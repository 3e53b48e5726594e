package com.weltevia;

/**
 * Both permission names embed the application id com.weltevia.kenko.
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.weltevia.kenko.permission.C2D_MESSAGE";
    public static final String kenko = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.weltevia.kenko";
  }
}
