package com.peltabex.android.marketing;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "sg.gumi.alchemistww.permission.C2D_MESSAGE";
  }
}
