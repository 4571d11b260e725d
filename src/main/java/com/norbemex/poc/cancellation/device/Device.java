/*
 * Declares the operations a fiscal device can offer: identity and clock queries, cash movements,
 * receipt handling and reports. Every method except check has a default that throws
 * UnsupportedOperationException, so an implementation overrides only what it supports and callers
 * get a runtime error for the rest. check is the one shared helper; it tests single bits of the
 * status bytes that implementations read from the device.
 */
package com.norbemex.poc.cancellation.device;

import com.norbemex.poc.cancellation.model.Article;
import com.norbemex.poc.cancellation.model.Client;
import com.norbemex.poc.cancellation.model.Document;
import com.norbemex.poc.cancellation.model.Status;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

public interface Device {

  /**
   * Returns whether the given bit (0 is the least significant) is set, and throws
   * IllegalArgumentException outside 0–7. The byte is sign-extended to int, but the mask keeps
   * only the chosen bit, so for 0x80 and bit 7 the result is 128 > 0, which is true.
   */
  default boolean check(byte status, int bit) {
    if (bit < 0 || bit > 7) {
      throw new IllegalArgumentException();
    }

    return ((status) & (1 << bit)) > 0;
  }

  /**
   * Implementations that test status bits with check must override this to supply the bytes.
   */
  default byte[] getLastStatus() {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  default String getFdin() throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  default String getFmin() throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  default String getModelId() throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  default void checkStatus() throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  default LocalDateTime getDateTime() throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  default BigDecimal getCashAmount() throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  default BigDecimal cashAmountIn(BigDecimal amount) throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  default BigDecimal cashAmountOut(BigDecimal amount) throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  default Status isOpenDocument() throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  default Status cancelDocument() throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  default Document readDocument(Integer documentNumber) throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  default void printDocument(Integer documentNumber) throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  default void printTest() throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  /**
   * DatecsXDevice requires this to open a fiscal receipt before sale and closeDocument, which fail
   * when no receipt is open.
   */
  default String openDocument(int operator, String password, Document document) throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  default String sale(Article article) throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  default String closeDocument(List<String> comments, Client client) throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  default BigDecimal getDailyReportInfo() throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  /**
   * The three flags pass straight to the device command; the reply comes back as text.
   */
  default String dailyReport(boolean closeFiscalDay, boolean reportByItems, boolean reportByDepartments) throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  default String reportByDate(LocalDate from, LocalDate to, boolean fullReport) throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }

  default String reportByBlock(Integer from, Integer to, boolean fullReport) throws IOException {
    throw new UnsupportedOperationException("Not implement yet!");
  }
}
