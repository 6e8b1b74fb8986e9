/*
 * Renders one ad by running the factory's shared workers over a Task built for this call. makeAd
 * first has createMocks record and replay mock servlet objects and a handset. initGarbage then
 * fills the task's garbage with the selected ad and the request context. After that,
 * AdCopyCreator, ThirdPartyAdTagsReplaceWorker and UnifiedFormatter run in that order on the same
 * task, and AdResponseWriter turns the task into bytes. The non-final fields hold per-call mocks,
 * and AdMakerImpl creates a new instance for each call.
 */
package com.inmobi.adserve.creativetool.api;

import static org.easymock.EasyMock.createNiceControl;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.getCurrentArguments;
import static org.easymock.EasyMock.isA;

import com.inmobi.adserve.adoutput.adapters.AdInfoKeys;
import com.inmobi.adserve.adoutput.adapters.TaskKeys;
import java.util.concurrent.ThreadLocalRandom;
import com.inmobi.adserve.creativetool.helper.AdResponseWriter;
import com.inmobi.adserve.creativetool.helper.RunTimeAdProvider;
import com.inmobi.phoenix.core.Task;
import com.inmobi.phoenix.entity.Carrier;
import com.inmobi.phoenix.entity.advertisement.RuntimeAdInfo;
import com.inmobi.phoenix.entity.handset.Handset;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.easymock.IAnswer;
import org.easymock.IMocksControl;

@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({ "adMakerFactory", "adRequest", "adCreative" })))
public class AdMakerInternal {
  private final AdMakerFactory adMakerFactory;
  private final AdRequest adRequest;
  private final AdCreative adCreative;

  // Set by createMocks, which must run before the task is built because the task takes the request
  // and response mocks.
  private IMocksControl control;
  private HttpServletRequest request;
  private HttpServletResponse response;
  private Handset handset;
  private Carrier carrier;

  public byte[] makeAd() {
    createMocks();
    Task task = new Task(request, response, 100, 1.5f, true, true);
    // May return null; initGarbage then stores an empty selected-ads list and does not touch the
    // namespace or async entries.
    RuntimeAdInfo runtimeAdInfo = RunTimeAdProvider.provide(adCreative, adRequest, adMakerFactory.getAdInfoKeys());
    initGarbage(task, runtimeAdInfo);
    // All three workers share this one task, so later workers see whatever earlier ones stored in
    // it.
    adMakerFactory.getAdCopyCreator().work(task);
    adMakerFactory.getThirdPartyAdTagsReplaceWorker().work(task);
    adMakerFactory.getUnifiedFormatter().work(task);
    // Every expectation is a stub or uses anyTimes, so verify has no minimum call counts to
    // enforce here.
    control.verify();
    // A writer exception is logged and an empty array is returned instead, so callers see zero
    // length on failure. Exceptions thrown by the workers, including the IllegalArgumentException
    // from the getParameter stub, are not caught here.
    try {
      return AdResponseWriter.write(task, adMakerFactory.getTaskKeys());
    } catch (Exception e) {
      adMakerFactory.getLogger().error("Error in AdResponse writer", e);
    }
    return new byte[0];
  }

  private void createMocks() {
    // With a nice control, any call not recorded below returns null, 0 or false; the response mock
    // has no expectations at all.
    control = createNiceControl();
    request = control.createMock(HttpServletRequest.class);
    response = control.createMock(HttpServletResponse.class);
    handset = control.createMock(Handset.class);
    // Each getParameter call with a non-null name goes to this answer: the target key yields null,
    // and any other name throws IllegalArgumentException into the caller. A null name does not
    // match isA and gets the nice default of null.
    expect(request.getParameter(isA(String.class))).andStubAnswer(new IAnswer<String>() {
      @Override
      public String answer() throws Throwable {
        String key = (String) getCurrentArguments()[0];
        if (adMakerFactory.getTaskKeys().getTargetKey().equals(key)) return null;
        throw new IllegalArgumentException("Only calls with target window is expected");
      }
    });
    expect(handset.isJsSupported()).andReturn(true).anyTimes();
    // ANDROID maps to OS id 3, and any other value, which here is only IOS, maps to 5. A null os
    // throws NullPointerException at this line.
    int osId = adRequest.getOs().equals(AdRequest.Os.ANDROID) ? 3 : 5;
    expect(handset.getDeviceOsId()).andReturn(osId).anyTimes();
    expect(handset.getOsMajorVersion()).andReturn(0.0).anyTimes();
    expect(handset.isRtaHandset()).andReturn(false).anyTimes();
    expect(handset.getManufacturerName()).andReturn("samsung").anyTimes();
    expect(handset.getModel()).andReturn("s4").anyTimes();
    expect(handset.getDisplayName()).andReturn("samsung s4").anyTimes();
    // Switches all three mocks to replay mode; before this they would only record calls.
    control.replay();
  }


  // Stores the values the task is built with, using key names taken from the formatter's TaskKeys,
  // except the carrier, which uses the literal key "carrierKey".
  private void initGarbage(final Task task, final RuntimeAdInfo runtimeAdInfo) {
    AdInfoKeys adInfoKeys = adMakerFactory.getAdInfoKeys();
    TaskKeys taskKeys = adMakerFactory.getTaskKeys();

    List<RuntimeAdInfo> runtimeAdInfoList = new ArrayList<>();
    if (runtimeAdInfo != null) {
      // The namespace becomes "im_", then a number from 0 to 9999, then "_", for example im_42_.
      // nextInt(10000) is never negative, so Math.abs leaves the value unchanged.
      runtimeAdInfo.setAdInfo(adInfoKeys.getNamespaceKey(),
          "im_" + Math.abs(ThreadLocalRandom.current().nextInt(10000)) + "_");
      runtimeAdInfoList.add(runtimeAdInfo);
      // The async method and type are cleared on the same object that is already in the list, so
      // the task holds the cleared values.
      runtimeAdInfo.setAdInfo(adInfoKeys.getAsyncMethodKey(), null);
      runtimeAdInfo.setAdInfo(adInfoKeys.getAsyncTypeKey(), null);
    }
    task.putGarbage(taskKeys.getSelectedAdsKey(), runtimeAdInfoList);
    task.putGarbage(taskKeys.getHandsetKey(), handset);
    task.putGarbage(taskKeys.getTargetKey(), "target");
    task.putGarbage(taskKeys.getSdkVersionKey(), "i360");
    task.putGarbage(taskKeys.getSiteObjectKey(), adMakerFactory.getSite());
    task.putGarbage(taskKeys.isAppendBluekaiUrlKey(), true);
    task.putGarbage(taskKeys.getIsApiKey(), false);
    task.putGarbage(taskKeys.getAdCodeRequestKey(), "NON-JS");
    task.putGarbage(taskKeys.getAdCodeLanguageKey(), "SPECS");
    task.putGarbage(taskKeys.getAdCodeTypeKey(), "advanced");
    // Stores the enum name, for example "HTML". A null format throws NullPointerException.
    task.putGarbage(taskKeys.getRequestedFormatKey(), adRequest.getFormat().toString());
    task.putGarbage(taskKeys.getNormalizedUserIdKey(), "normalizedUserIdKey");
    // Country id comes from the request, which is 94 unless setCountryId was called first.
    carrier = new Carrier(1, "US", adRequest.getCountryId());
    task.putGarbage("carrierKey", carrier);
  }
}
