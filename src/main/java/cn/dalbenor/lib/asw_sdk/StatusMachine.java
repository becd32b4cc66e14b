package cn.dalbenor.lib.asw_sdk;

// ASW_SDK's state: idle, looking for a device to register, keeping the registered device connected
enum StatusMachine {
    /**
     * None until registration begins; Working once a device is registered.
     */
    None,
    Registering,
    Working,
}
