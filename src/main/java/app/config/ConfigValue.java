/*
 * Holds a raw string and an int source, and converts the string on request. A source of 0 makes a,
 * b and c return an empty string, 0 or false without looking at the value. Any other source
 * requires a non-null value, which b and c trim first.
 */
package app.config;

import app.config.k_2;

public class ConfigValue implements z4.m_2 {

  public final String value;
  public final int source;

  public ConfigValue(String value, int source) {
    this.value = value;
    this.source = source;
  }

  public String a() {
    if (source == 0) {
      return "";
    }
    checkValueNotNull();
    return value;
  }

  /**
   * For example, " 42 " gives 42, while "4.2" throws an IllegalArgumentException wrapping the
   * NumberFormatException.
   */
  public long b() {
    if (source == 0) {
      return 0L;
    } else {
      String mainString = getTrimmedValue();

      try {
        return Long.valueOf(mainString).longValue();
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException(
            String.format("[Value: %s] cannot be converted to a %s.", mainString, "long"), e);
      }
    }
  }

  public boolean c() {
    boolean mainBoolean = false;
    if (source == 0) {
      return false;
    } else {
      String mainString = this.getTrimmedValue();
      // Text matching k_2.f gives true and text matching k_2.g gives false; anything else throws.
      if (k_2.f.matcher(mainString).matches()) {
        mainBoolean = true;
      } else {
        if (!k_2.g.matcher(mainString).matches()) {
          throw new IllegalArgumentException(
              String.format("[Value: %s] cannot be converted to a %s.", mainString, "boolean"));
        }

        mainBoolean = false;
      }

      return mainBoolean;
    }
  }

  public int d() {
    return this.source;
  }

  public final String getTrimmedValue() {
    return a().trim();
  }

  public final void checkValueNotNull() {
    if (this.value == null) {
      throw new IllegalArgumentException(
          "Value is null, and cannot be converted to the desired type.");
    }
  }
}
