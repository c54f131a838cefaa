package com.ixtetra.ClientDeployment;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ixtetra.ClientDeployment.M2_evolution_car";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "M2_evolution_car";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.4.0";
  // Field from product flavor: M2_evolution_car
  public static final String MY_URL = "app/M2_evolution_car/";
}
