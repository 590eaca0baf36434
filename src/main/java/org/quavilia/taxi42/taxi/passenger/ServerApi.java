/*
 * Encodes commands to the server as pipe-separated key=value strings and hands them to a
 * ClientListener, together with a group number fixed at construction. The login, password and app
 * version are copied from the service when the object is built; setLogin and setPassword replace
 * them for later sends. Every public send method except sendRawState goes through sendParams,
 * which adds the credentials, the auto-accept distance and, when available, fresh location fields.
 * Each method returns whatever connection.send returns for the finished query.
 */
package org.quavilia.taxi42.taxi.passenger;

import android.location.Location;

import org.quavilia.taxi42.model.AppState;
import org.quavilia.taxi42.taxi.passenger.net.ClientListener;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class ServerApi {

    private ClientListener connection = null;
    private String login;
    private String password;
    private String appVersion;
    private Driver42aService service;
    /**
     * Passed with every query as the second argument to connection.send.
     */
    private int group = 0;


    public ServerApi(Driver42aService service,int group){
        login = service.getCallName();
        password = service.getPassword();
        appVersion = service.getAppVersion();
        this.service = service;
        connection = service.getConnection();
        this.group = group;

    }
    /**
     * Joins the pairs in array order. For example, {{"c","off"}} with login a, password b and
     * version 1 becomes "d=a|p=b|v=1|c=off|aad=<distance>", followed by location fields if a fix
     * is available. An empty array returns 0 and sends nothing. Values are joined by plain string
     * concatenation, so a null value becomes the text "null".
     */
    private long sendParams(String[][]commands){
        if(commands.length <= 0){
            return 0;
        }
        String query = commands[0][0] + "=" + commands[0][1];
        for(int i = 1;i<commands.length;i++){
              query = query + "|" + commands[i][0] + "=" + commands[i][1];
        }
        query = "d="+login+"|p="+ password +"|v="+appVersion+"|"+query;
        query +="|aad="+service.getAutoAcceptDistance();
        // The five location keys are added, in this order, only when getFreshLocation returns
        // non-null; otherwise the query ends after aad.
        Location location = service.getFreshLocation();
        if(location != null){
            query = query+"|lat="+location.getLatitude()+"|lon="+location.getLongitude()+"|spd="+location.getSpeed()+"|crs="+location.getBearing()+"|acc="+location.getAccuracy();
        }
        return connection.send(query,group);
    }

    /**
     * Adds a price only for an order in transit that has a taximeter. A fixed-price order sends
     * the fixed price plus extras, rounded (300 + 49.6 gives 350). Otherwise the metered fare is
     * rounded and clamped at zero (-2.3 gives 0). In every other case a bare state command is
     * sent.
     */
    public long sendState(){
        PassengerOrder order = service.getCurrentState();
        if(order.isInTransit()){
            Taximeter tm = service.getTaximeter();
            if(tm != null) {
                int price;
                if(order.hasFixedPrice()) {
                    price = (int)Math.round(order.getFixedPrice() + tm.getExtraCost());
                }else{
                    price = Math.max(0,(int) Math.round(tm.getFare()));
                }
                // "stand" carries the trip time in milliseconds and "distance" carries kilometres,
                // the same keys that sendOrderEstimate uses.
                return sendParams(new String[][]{{"c","state"},{"pr",String.valueOf(price)},{"stand",String.valueOf(tm.getTripMillis())},{"distance",String.valueOf(tm.getDistanceKm())}});
            }
        }
        return sendParams(new String[][]{{"c","state"}});

    }
    public long sendOn(int statusId){

        return sendParams(new String[][]{{"c","on"},{"stid",String.valueOf(statusId)}});
    }
    public long sendTo(int orderId,int arrivalMinutes){
        return sendParams(new String[][]{{"c","to"},{"cid",String.valueOf(orderId)},{"atime",String.valueOf(arrivalMinutes)}});
    }
    public long sendOrderEstimate(int statusId, int price, int mode, long tripMillis, double distanceKm){
        return sendParams(new String[][]{{"c","eo"},{"stid",""+statusId},{"pr",""+price},{"mode",String.valueOf(mode)},{"stand",String.valueOf(tripMillis)},{"distance",String.valueOf(distanceKm)}});
    }

    public long sendRequest(int driverRequestId, String remark){
        // A remark that is null or only whitespace is left out, while a non-blank remark is sent
        // untrimmed.
        if(remark != null && !"".equals(remark.trim())){
            return sendParams(new String[][]{{"c","req"},{"id",String.valueOf(driverRequestId)},{"r",remark}});

        }else{
            return sendParams(new String[][]{{"c","req"},{"id",String.valueOf(driverRequestId)}});

        }

    }
    public long sendIdleInfo(long tripMillis,long idleMillis){
        return sendParams(new String[][]{{"c","ms"},{"at",String.valueOf(tripMillis)},{"lt",String.valueOf(idleMillis)}});
    }
    public long sendTaxParams(String pushId){
        // The pushid key is sent only for a non-null, non-empty id, so the server gets the bare
        // command otherwise.
        if(pushId != null && !"".equals(pushId)){
            return sendParams(new String[][]{{"c","tax-params"},{"pushid",pushId}});
        }else{
            return sendParams(new String[][]{{"c","tax-params"}});
        }

    }
    public long sendPayment(String accountId, double sum){
        // The uid key is left out when the account id is null or empty; the sum is always sent.
        if(accountId != null && !accountId.isEmpty()){
            return sendParams(new String[][]{{"c","stacqp"},{"uid",accountId},{"sum",String.valueOf(sum)}});
        }else{
            return sendParams(new String[][]{{"c","stacqp"},{"sum",String.valueOf(sum)}});
        }
    }
    public long sendTransfer(String rcn,int sum){
        return sendParams(new String[][]{{"c","trnsfr"},{"rcn",rcn},{"sum",String.valueOf(sum)}});
    }
    /**
     * Uses the credentials passed in rather than the stored ones and bypasses sendParams, so no
     * aad or location fields are added; the loop never runs because there is only one pair.
     */
    public long sendRawState(String callName,String password,String appVersion){
        String[][] commands = {{"c","state"}};
        String query = commands[0][0] + "=" + commands[0][1];
        for(int i = 1;i<commands.length;i++){
            query = query + "|" + commands[i][0] + "=" + commands[i][1];
        }
        query = "d="+callName+"|p="+ password +"|v="+appVersion+"|"+query;
        return connection.send(query,group);

    }
    public long sendDeviceState(AppState appState){
        // A null state is sent as AppState.UNKNOWN's code.
        AppState state = appState != null?appState: AppState.UNKNOWN;
        return sendParams(new String[][]{{"c","mdao"},{"devstate",String.valueOf(state.getCode())}});
    }
    public long sendPriceAddons(int[] priceAddonIds){
        // The ids are joined with commas, so {3, 7, 12} gives "3,7,12". The length check keeps a
        // leading comma out, and a null or empty array sends the command without the price-addons
        // key.
        if(priceAddonIds != null && priceAddonIds.length > 0){
            StringBuilder sb = new StringBuilder();
            for(int priceAddonId:priceAddonIds){
                if(sb.length() > 0) sb.append(",");
                sb.append(priceAddonId);
            }
            return sendParams(new String[][]{{"c","set-price-addons"},{"price-addons",sb.toString()}});
        }else{
            return sendParams(new String[][]{{"c","set-price-addons"}});
        }
    }
    public long sendOff(){
        return sendParams(new String[][]{{"c","off"}});
    }
    public long sendStatus(int statusId){
        return sendParams(new String[][]{{"c","stt"},{"stid",""+statusId}});
    }
    public long sendBonusTransfer(String rcn,int sum){
        return sendParams(new String[][]{{"c","trnsfrb"},{"rcn",rcn},{"sum",String.valueOf(sum)}});
    }
    public long sendDirection(String town,String street,String building){
        return sendParams(new String[][]{{"c","dirset"},{"dtwn",town},{"dstr",street},{"dh",building}});
    }
    /**
     * Affects only later sendParams calls, not sendRawState, which takes its credentials as
     * arguments.
     */
    public void setLogin(String login){
        this.login = login;
    }
    public long sendPlaces(){
        return sendParams(new String[][]{{"c","places"}});
    }
    public long sendOrderStatus(int statusId){
        return sendParams(new String[][]{{"c","ostt"},{"stid",""+statusId}});
    }

    public void setPassword(String password){
        this.password = password;
    }
    public long sendCounts(){
        return sendParams(new String[][]{{"c","counts"}});
    }
    public long sendAcceptOrder(int arrivalTime){
        return sendParams(new String[][]{{"c","ao"},{"atime",String.valueOf(arrivalTime)}});
    }
    public long sendCarPhoto(String photo){
        return sendParams(new String[][]{{"c","car-photo"},{"photo",photo}});
    }
    public long sendSosList(){
        return sendParams(new String[][]{{"c","l99"}});
    }
    public long sendRefuseOrder(int reason){
        return sendParams(new String[][]{{"c","ro"},{"rid",String.valueOf(reason)}});
    }
    public long sendRfp(){
        return sendParams(new String[][]{{"c","rfp"}});
    }
    public long sendDriverCall(int placeId){
        return sendParams(new String[][]{{"c","dc"},{"plid",String.valueOf(placeId)}});
    }
    public long sendStatistics(){
        return sendParams(new String[][]{{"c","st"}});
    }
    public long sendBonusToBalance(int sum){
        return sendParams(new String[][]{{"c","btb"},{"sum",String.valueOf(sum)}});
    }
    public long sendCm(){
        return sendParams(new String[][]{{"c","cm"}});
    }
    public long sendApplyNoCommissionPeriod(int periodId){
        return sendParams(new String[][]{{"c","apply-nocomprds"},{"ids",String.valueOf(periodId)}});
    }
    public long sendCallClient(){
        return sendParams(new String[][]{{"c","ccl"}});
    }
    public long send99(){
        return sendParams(new String[][]{{"c","99"}});
    }
    public long sendCancel99(){
        return sendParams(new String[][]{{"c","c99"}});
    }
    public long sendDriverCallNear(){
        return sendParams(new String[][]{{"c","dcnear"}});
    }
    public long sendDriverCallFor(){
        return sendParams(new String[][]{{"c","dcfor"}});
    }
    public long sendDriverCallAdvance(){
        return sendParams(new String[][]{{"c","dcadv"}});
    }
    public long sendReservations(){
        return sendParams(new String[][]{{"c","rsvs"}});
    }
    public long sendPriceAddonRefs(){
        return sendParams(new String[][]{{"c","price-addons-ref"}});
    }
    public long sendPriceAddonPrices(){
        return sendParams(new String[][]{{"c","price-addons-prices"}});
    }
    public long sendPbp(){
        return sendParams(new String[][]{{"c","pbp"}});
    }
    public long sendPb(){
        return sendParams(new String[][]{{"c","pb"}});
    }
    public long sendRequests(){
        return sendParams(new String[][]{{"c","reqs"}});
    }
    public long sendSoundNotifications(){
        return sendParams(new String[][]{{"c","sntfs"}});
    }
    public long sendAnnouncements(){
        return sendParams(new String[][]{{"c","antfs"}});
    }
    public long sendDirectionsClear(){
        return sendParams(new String[][]{{"c","dirclear"}});
    }
    public long sendAcquiringBalance(){
        return sendParams(new String[][]{{"c","acqb"}});
    }
    public long sendNavigationMethods(){
        return sendParams(new String[][]{{"c","navmthds"}});
    }
    public long sendNoCommissionPeriods(){
        return sendParams(new String[][]{{"c","nocomprds"}});
    }
}
