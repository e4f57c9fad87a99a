// Stand-in for the host browser core's settings extension interface (its methods are reached by reflection).
package com.tencent.smtt.export.external.extension.interfaces;

public interface IX5WebSettingsExtension {
}
