package com.evnerel.nuftechforms.managers.flow;

import com.evnerel.nuftechforms.activities.FormActivity;
import com.evnerel.nuftechforms.model.FlowVisibility;
import com.evnerel.nuftechforms.model.flow.FlowBinding;
import com.evnerel.nuftechforms.model.flow.FlowController;
import com.evnerel.nuftechforms.model.flow.FlowSlave;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormElement;
import com.evnerel.nuftechforms.model.forms.interfaces.IObservableVisibility;
import com.evnerel.nuftechforms.model.network.FieldFinaliseEventArgs;
import com.evnerel.nuftechforms.model.network.FieldValueChangeEventArgs;
import com.evnerel.nuftechforms.util.ParamUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps flow controllers and slaves keyed by collection id, item id and field slug. A slave is
 * bound to every controller in the same collection item whose flow group is one of the slave's
 * flow groups.
 */
public class FlowManager {
  private static String TAG = "FlowManager";
  private FormActivity mFormActivity;
  private List<FlowController> mControllers;

  private List<FlowSlave> mSlaves;

  public FlowManager(FormActivity formActivity) {
    mFormActivity = formActivity;
    mControllers = new ArrayList<>();
    mSlaves = new ArrayList<>();
  }

  static public Boolean isFlowElement(IFormElement element) {
    return ParamUtils.CheckParamsForKey(element.getParams(), "flowController") ||
        ParamUtils.CheckParamsForKey(element.getParams(), "flowSlave");
  }
  public void registerElement(IFormElement element) {
    // Empty collection and item ids are matched with equals like any other ids, so such elements
    // only bind to others registered with empty ids.
    registerElement("", "", element);
  }

  /**
   * Registers and attaches fields to controllers and sets the initial visibility of slaves
   * @param element
   */
  public void registerElement(String collectionId, String itemId, IFormElement element) {
    // An element may be both controller and slave; both branches then run for it.
    Boolean isController = ParamUtils.HasKey(element, "flowController");
    Boolean isSlave = ParamUtils.HasKey(element, "flowSlave");

    if (isController) {
      FlowController flowController = new FlowController(collectionId, itemId, element);
      registerController(flowController);
    }

    if (isSlave) {
      Boolean flowChain = ParamUtils.HasValue(element, "flowChain", "false");
      // A slave element that cannot observe visibility is never registered, and so never gets
      // bindings.
      if (element instanceof IObservableVisibility) {
        FlowSlave flowSlave = new FlowSlave(this, collectionId, itemId, element, flowChain);
        registerSlave(flowSlave);
      }
    }

    // Chained controllers are only set for elements that are both controller and slave.
    if (!isController || !isSlave) {
      return;
    }

    FlowController flowController = findController(collectionId, itemId, element.getSlug());
    FlowSlave slave = findSlave(collectionId, itemId, element.getSlug());
    if (flowController == null || slave == null) {
      return;
    }

    // The chain is the set of controllers that drive this element as a slave. It is set after both
    // registrations, so slaves bound to this controller before it had a chain get its bindings here.
    boolean wasChained = flowController.isChained();
    flowController.setChainedControllers(findControllers(slave));
    if (wasChained || !flowController.isChained()) {
      return;
    }

    for (FlowSlave boundSlave : mSlaves) {
      Boolean isMatch = boundSlave.getCollectionId().equals(collectionId) && boundSlave.getItemId().equals(itemId)
          && boundSlave.getFlowGroups().contains(flowController.getFlowGroup());
      if (!isMatch || boundSlave.isIgnoreChains()) {
        continue;
      }

      for (FlowController chainController : flowController.getChainedControllers()) {
        bind(chainController, boundSlave, slave);
      }
    }
  }

  private void registerController(FlowController controller) {
    FlowController existingController = findController(
        controller.getCollectionId(),
        controller.getItemId(),
        controller.getFieldId());

    // already registered
    if (existingController != null) {
      return;
    }

    mControllers.add(controller);

    // Binds slaves registered before this controller; slaves registered later find it through
    // findControllers.
    for (FlowSlave slave : mSlaves) {
      Boolean isMatch = controller.getCollectionId().equals(slave.getCollectionId()) && controller.getItemId().equals(slave.getItemId());
      if (!isMatch) {
        continue;
      }

      isMatch = slave.getFlowGroups().contains(controller.getFlowGroup());
      if (!isMatch) {
        continue;
      }

      bind(controller, slave);
    }
  }

  /**
   * Register a field slave object and fetch all possible controllers
   * @param slave object that will take visibility changes from controllers
   */
  private void registerSlave(FlowSlave slave) {
    FlowSlave fs = findSlave(slave.getCollectionId(), slave.getItemId(), slave.getFieldId());

    // The first slave object is kept and only has its visibility re-evaluated; the new object gets
    // no bindings.
    if (fs != null) { // already registered
      fs.assessVisibility();
      return;
    }

    mSlaves.add(slave);
    // Controllers registered before this slave are bound here; later ones bind from
    // registerController.
    List<FlowController> controllers = findControllers(slave);

    for (FlowController controller : controllers) {
      bind(controller, slave);
    }
  }

  public void unregisterCollectionItem(String collectionId, String itemId) {
    // Matches are collected first and removed afterwards, because removing from a list while
    // iterating it with for-each throws ConcurrentModificationException. collectionId and itemId
    // must not be null. Only this manager's lists change.
    List<FlowController> removeControllerList = new ArrayList<>();
    for (FlowController controller : mControllers) {
      if (collectionId.equals(controller.getCollectionId()) && itemId.equals(controller.getItemId())) {
        removeControllerList.add(controller);
      }
    }
    for (FlowController controller : removeControllerList) {
      mControllers.remove(controller);
    }


    List<FlowSlave> removeSlaveList = new ArrayList<>();
    for (FlowSlave slave : mSlaves) {
      if (collectionId.equals(slave.getCollectionId()) && itemId.equals(slave.getItemId())) {
        removeSlaveList.add(slave);
      }
    }
    for (FlowSlave slave : removeSlaveList) {
      mSlaves.remove(slave);
    }
  }

  private List<FlowController> findControllers(FlowSlave slave) {
    List<FlowController> possibleControllers = new ArrayList<>();

    // Find controllers
    for (FlowController controller : mControllers) {
      Boolean isMatch = controller.getCollectionId().equals(slave.getCollectionId()) && controller.getItemId().equals(slave.getItemId());
      if (!isMatch) { // Different collection item
        continue;
      }

      // A slave may listen to several flow groups; a controller has a single group.
      isMatch = slave.getFlowGroups().contains(controller.getFlowGroup());
      if (!isMatch) { // Different flow
        continue;
      }

      possibleControllers.add(controller);
    }
    return possibleControllers;
  }

  /**
   * Returns controller with the requested field Id
   *
   * @param collectionId collection name slug
   * @param itemId       item unique id
   * @param fieldId      field slug
   * @return the matching controller, or null if there is none
   */
  private FlowController findController(String collectionId, String itemId, String fieldId) {
    if (mControllers == null) {
      return null;
    }
    for (FlowController fc : mControllers) {
      if (fc.getCollectionId().equals(collectionId) && fc.getItemId().equals(itemId) && fc.getFieldId().equals(fieldId)) {
        return fc;
      }
    }
    return null;
  }

  /**
   * Returns slave with the requested field Id
   *
   * @param collectionId collection name slug
   * @param itemId       item unique id
   * @param fieldId      field slug
   * @return the matching slave, or null if there is none
   */
  private FlowSlave findSlave(String collectionId, String itemId, String fieldId) {
    if (mSlaves == null) {
      return null;
    }

    for (FlowSlave fs : mSlaves) {
      if (fs.getCollectionId().equals(collectionId) && fs.getItemId().equals(itemId) && fs.getFieldId().equals(fieldId)) {
        return fs;
      }
    }
    return null;
  }

  /**
   * Routes the update to the associated {@link FlowController}, or a NOOP if there is none
   *
   * @param args
   */
  public void OnFieldUpdate(FieldValueChangeEventArgs args) {
    // Updates for fields that are not controllers are ignored.
    FlowController fc = findController(args.getCollectionId(), args.getItemId(), args.getFieldId());

    if (fc == null) {
      return;
    }

    fc.valueChanged(args.getValue());
  }

  /**
   * Creates bindings between the controller and slave.
   * If this controller/slave are relevant to attached {@link FlowController#getChainedControllers()},
   * then additional bindings are made.
   *
   * @param controller from which updates will be received
   * @param slave whose visibility is updated
   */
  public void bind(FlowController controller, FlowSlave slave) {
    bind(controller, slave, slave);
  }

  /**
   * Recursive function to bind
   *
   * @param controller
   * @param slave
   * @param chainedSlave
   */
  private void bind(FlowController controller, FlowSlave slave, FlowSlave chainedSlave) {
    FlowBinding.Builder builder = new FlowBinding.Builder(controller);
    // A null value leaves the builder's default for that setting.
    if (chainedSlave.getFlowValues() != null) {
      builder.flowValues(chainedSlave.getFlowValues());
    }
    if (chainedSlave.getShowOnMatch() != null) {
      builder.showOnMatch(chainedSlave.getShowOnMatch());
    }

    controller.addSlave(slave);
    slave.addBinding(builder.build());

    // Chain controller checks
    if (controller.isChained() && !slave.isIgnoreChains()) {
      List<FlowController> chainControllers = controller.getChainedControllers();
      FlowSlave actualSlave = findSlave(controller.getCollectionId(), controller.getItemId(), controller.getFieldId());

      if (actualSlave != null) {
        for (FlowController chainController : chainControllers) {
          bind(chainController, slave, actualSlave);
        }
      }
    }

    // Visibility is re-evaluated after every binding, including each recursive one.
    slave.assessVisibility();
  }

  public void NotifyVisibilityChange(String collectionId, String itemId, String fieldId, FlowVisibility flowVisibility) {
    mFormActivity.onFieldVisibilityUpdate(collectionId, itemId, fieldId, flowVisibility);
  }

  /**
   * Generates objects needed to finalise flow scope of fields
   * @return one finalisation entry per registered slave
   */
  public List<FieldFinaliseEventArgs> getFieldFinalisations() {
    List<FieldFinaliseEventArgs> fieldFinaliseEventArgsList = new ArrayList<>();
    // Controllers that are not also slaves produce no entry.
    for (FlowSlave slave : mSlaves) {
      fieldFinaliseEventArgsList.add(new FieldFinaliseEventArgs(slave.getCollectionId(), slave.getItemId(), slave.getFieldId(), slave.getCurrentVisibility(), slave.getIsSection()));
    }
    return fieldFinaliseEventArgsList;
  }

}
