package org.quavilia.taxi42.taxi.passenger;

import android.location.Location;

import org.quavilia.taxi42.model.AppState;
import org.quavilia.taxi42.taxi.passenger.net.ClientListener;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class ServerApi {

    private ClientListener clientListener = null;
    private String login;
    private String password;
    private String appVersion;
    private Driver42aService service;
    private int clientId = 0;


    public ServerApi(Driver42aService service,int clientId){
        login = service.getCallName();
        password = service.getPassword();
        appVersion = service.getAppVersion();
        this.service = service;
        clientListener = service.getConnection();
        this.clientId = clientId;

    }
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
        Location location = service.getFreshLocation();
        if(location != null){
            query = query+"|lat="+location.getLatitude()+"|lon="+location.getLongitude()+"|spd="+location.getSpeed()+"|crs="+location.getBearing()+"|acc="+location.getAccuracy();
        }
        return clientListener.send(query,clientId);
    }

    public long sendState(){
        PassengerOrder order = service.getCurrentState();
        if(order.isInTransit()){
            Taximeter m = service.getTaximeter();
            if(m != null) {
                int price;
                if(order.hasFixedPrice()) {
                    price = (int)Math.round(order.getFixedPrice() + m.getExtraCost());
                }else{
                    price = Math.max(0,(int) Math.round(m.getFare()));
                }
                return sendParams(new String[][]{{"c","state"},{"pr",String.valueOf(price)},{"stand",String.valueOf(m.getTripMillis())},{"distance",String.valueOf(m.getDistanceKm())}});
            }
        }
        return sendParams(new String[][]{{"c","state"}});

    }
    public long sendOn(int distance){

        return sendParams(new String[][]{{"c","on"},{"stid",String.valueOf(distance)}});
    }
    public long sendTo(int distance,int time){
        return sendParams(new String[][]{{"c","to"},{"cid",String.valueOf(distance)},{"atime",String.valueOf(time)}});
    }
    public long sendOrderEstimate(int distance, int price, int arrivalTime, long duration, double positionError){
        return sendParams(new String[][]{{"c","eo"},{"stid",""+distance},{"pr",""+price},{"mode",String.valueOf(arrivalTime)},{"stand",String.valueOf(duration)},{"distance",String.valueOf(positionError)}});
    }

    public long sendRequest(int distance, String answer){
        if(answer != null && !"".equals(answer.trim())){
            return sendParams(new String[][]{{"c","req"},{"id",String.valueOf(distance)},{"r",answer}});

        }else{
            return sendParams(new String[][]{{"c","req"},{"id",String.valueOf(distance)}});

        }

    }
    public long sendMessageSync(long alertTime,long talkTime){
        return sendParams(new String[][]{{"c","ms"},{"at",String.valueOf(alertTime)},{"lt",String.valueOf(talkTime)}});
    }
    public long sendTaxParams(String pushId){
        if(pushId != null && !"".equals(pushId)){
            return sendParams(new String[][]{{"c","tax-params"},{"pushid",pushId}});
        }else{
            return sendParams(new String[][]{{"c","tax-params"}});
        }

    }
    public long sendPayment(String method, double sum){
        if(method != null && !method.isEmpty()){
            return sendParams(new String[][]{{"c","stacqp"},{"uid",method},{"sum",String.valueOf(sum)}});
        }else{
            return sendParams(new String[][]{{"c","stacqp"},{"sum",String.valueOf(sum)}});
        }
    }
    public long sendTransfer(String rcn,int sum){
        return sendParams(new String[][]{{"c","trnsfr"},{"rcn",rcn},{"sum",String.valueOf(sum)}});
    }
    public long sendRawState(String d,String p,String v){
        String[][] commands = {{"c","state"}};
        String query = commands[0][0] + "=" + commands[0][1];
        for(int i = 1;i<commands.length;i++){
            query = query + "|" + commands[i][0] + "=" + commands[i][1];
        }
        query = "d="+d+"|p="+ p +"|v="+v+"|"+query;
        return clientListener.send(query,clientId);

    }
    public long sendDeviceState(AppState appState){
        AppState state = appState != null?appState: AppState.UNKNOWN;
        return sendParams(new String[][]{{"c","mdao"},{"devstate",String.valueOf(state.getCode())}});
    }
    public long sendPriceAddons(int[] priceAddonIds){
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
    public long sendStatus(int distance){
        return sendParams(new String[][]{{"c","stt"},{"stid",""+distance}});
    }
    public long sendBankTransfer(String rcn,int sum){
        return sendParams(new String[][]{{"c","trnsfrb"},{"rcn",rcn},{"sum",String.valueOf(sum)}});
    }
    public long sendDirection(String town,String street,String building){
        return sendParams(new String[][]{{"c","dirset"},{"dtwn",town},{"dstr",street},{"dh",building}});
    }
    public void setLogin(String login){
        this.login = login;
    }
    public long sendPlaces(){
        return sendParams(new String[][]{{"c","places"}});
    }
    public long sendOrderStatus(int distance){
        return sendParams(new String[][]{{"c","ostt"},{"stid",""+distance}});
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
    public long sendLocation99(){
        return sendParams(new String[][]{{"c","l99"}});
    }
    public long sendRoute(int distance){
        return sendParams(new String[][]{{"c","ro"},{"rid",String.valueOf(distance)}});
    }
    public long sendRfp(){
        return sendParams(new String[][]{{"c","rfp"}});
    }
    public long sendDriverCall(int placeId){
        return sendParams(new String[][]{{"c","dc"},{"plid",String.valueOf(placeId)}});
    }
    public long sendStations(){
        return sendParams(new String[][]{{"c","st"}});
    }
    public long sendBonusToBalance(int sum){
        return sendParams(new String[][]{{"c","btb"},{"sum",String.valueOf(sum)}});
    }
    public long sendCm(){
        return sendParams(new String[][]{{"c","cm"}});
    }
    public long sendApplyNoCompareds(int ids){
        return sendParams(new String[][]{{"c","apply-nocomprds"},{"ids",String.valueOf(ids)}});
    }
    public long sendCancel(){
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
    public long sendNotifications(){
        return sendParams(new String[][]{{"c","sntfs"}});
    }
    public long sendAckNotifications(){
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
    public long sendNoCompareds(){
        return sendParams(new String[][]{{"c","nocomprds"}});
    }
}
