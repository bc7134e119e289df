/*
 * Handlers for device traffic; receiveMessage takes the raw text of one message.
 */
package cn.belrarel.mq.jssprocessor;

public interface SSDeviceProcessor {

    void event();
    void login();
    void logout();
    void hb();

    void info();

    void ctrlInfo();

    void upgrade();

    void infoPartial();


    void receiveMessage(String msg);

}
