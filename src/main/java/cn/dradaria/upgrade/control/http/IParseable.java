/*
 * Contract for feeding a raw response string into a parser; JsonBaseParser implements it for JSON
 * text.
 */
package cn.dradaria.upgrade.control.http;

public interface IParseable {
    void parse(String response);
}
