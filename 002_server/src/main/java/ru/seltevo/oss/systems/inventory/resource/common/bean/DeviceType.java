package ru.seltevo.oss.systems.inventory.resource.common.bean;

/**
 * The type of a device.
 */
public class DeviceType {
}
