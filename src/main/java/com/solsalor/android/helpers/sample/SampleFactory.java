/*
 * Builds sample instances of the app's model classes through static methods whose fields are
 * filled with literal values. Methods call each other to fill nested objects. createUser adds
 * createSubscription, createGroup adds createMembership, which adds createUser, and
 * createPrintableItem pulls in a user, tag, model printer, attachments and an album. The class has
 * no fields, so each call returns new objects that are equal in value to earlier ones but are
 * separate instances. Shared ids such as "user_id", "group_id", "plan_id" and "model_printer_id"
 * link the samples to one another. Output is fixed except for createGroup's random unread count
 * and the clock-based createdAt of createHistory, createNotification and createStorage.
 */
package com.solsalor.android.helpers.sample;

import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Badge;
import com.solsalor.android.model.Collection;
import com.solsalor.android.model.Collection2;
import com.solsalor.android.model.Comment;
import com.solsalor.android.model.Comment2;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.model.Design2;
import com.solsalor.android.model.Filament;
import com.solsalor.android.model.Folder;
import com.solsalor.android.model.Group;
import com.solsalor.android.model.GroupMember;
import com.solsalor.android.model.Invitation;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.ModelVisibility;
import com.solsalor.android.model.Notification;
import com.solsalor.android.model.Plan;
import com.solsalor.android.model.Post;
import com.solsalor.android.model.Printer;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.model.Publication;
import com.solsalor.android.model.Publication2;
import com.solsalor.android.model.PrintProfileVisibility;
import com.solsalor.android.model.PrivacyLevel;
import com.solsalor.android.model.Subscription;
import com.solsalor.android.model.Summary;
import com.solsalor.android.model.Thing;
import com.solsalor.android.model.Upload;
import com.solsalor.android.model.UserProfile;

import java.util.ArrayList;
import java.util.Random;

public class SampleFactory {

    /**
     * Fills null arguments with defaults. createAttachment(null, null) gives a PROFILE_PRINT
     * attachment titled "Profile print". createAttachment(null, MATERIAL) keeps the MATERIAL type
     * but still gets that default title. Every attachment gets the same two fixed id strings.
     */
    public static Attachment createAttachment(String title, Attachment.AttachmentType type) {
        Attachment attachment = new Attachment();
        attachment.attachmentType = type != null ? type : Attachment.AttachmentType.PROFILE_PRINT;
        attachment.attachmentId = "attachment_receiver_id";
        attachment.attachmentTitle = title != null ? title : "Profile print";
        attachment.entryId = "attachment_id";
        return attachment;
    }

    /**
     * Supplies the brand for createMaterial and createModelPrinter; its collectionId "brand_id" is
     * what createMaterial copies into brandId.
     */
    public static Collection createBrand() {
        Collection collection = new Collection();
        collection.collectionId = "brand_id";
        collection.title = "Smart3D Filament";
        collection.imageUrl = "https://www.smartmaterials3d.com/blog/wp-content/uploads/2015/07/definitivo_marca_fonC1914B.png";
        collection.description = "Description";
        return collection;
    }

    /**
     * Only repliesCount is set; no reply objects are built. The author is a fresh sample user.
     */
    public static Comment2 createComment() {
        Comment2 comment = new Comment2();
        comment.commentId = "comment_id";
        comment.text = "text";
        comment.user = createUser();
        comment.repliesCount = 4;
        return comment;
    }


    /**
     * Sets only androidMinVersion, to 0, and leaves every other AppConfig field at its default.
     */
    public static AppConfig createStats() {
        AppConfig stats = new AppConfig();
        stats.androidMinVersion = 0;
        return stats;
    }

    /**
     * Returns a Folder with PUBLIC privacy and both parentId and parent null, with createdAt 0.
     */
    public static Folder createCollection() {
        Folder folder = new Folder();
        folder.folderId = "id";
        folder.title = "title";
        folder.privacy = Folder.FolderPrivacy.PUBLIC;
        folder.parentId = null;
        folder.createdAt = 0;
        folder.parent = null;
        return folder;
    }

    /**
     * Returns an Invitation from "user_id", the sample user's id, to "target_id", with createdAt
     * 0.
     */
    public static Invitation createFollow() {
        Invitation invitation = new Invitation();
        invitation.invitationId = "id";
        invitation.userId = "user_id";
        invitation.targetId = "target_id";
        invitation.createdAt = 0;
        return invitation;
    }

    /**
     * Returns an editable Collection2 holding one GCODE media entry whose two URL arguments are
     * identical, with createdAt 0.
     */
    public static Collection2 createProject() {
        Collection2 project = new Collection2();
        project.id = "id";
        project.title = "title";
        project.media = new ArrayList<>();
        project.media.add(new Media("https://preview.free3d.com/img/2016/03/1688739995193444198/a76mkkwk-900.jpg", "https://preview.free3d.com/img/2016/03/1688739995193444198/a76mkkwk-900.jpg", 900, 900, Media.MediaFormat.GCODE));
        project.editable = true;
        project.createdAt = 0;
        return project;
    }

    public static Group createGroup() {
        Group group = new Group();
        group.access = Group.Access.FREE;
        group.description = "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.";
        group.id = "group_id";
        group.imageUrl = "";
        group.title = "Group title";
        group.privacy = Group.Privacy.PRIVATE;
        group.membersCount = 5521;
        group.imageUrl = "https://assets.entrepreneur.com/content/3x2/2000/20181031205142-shutterstock-1031148421-crop.jpeg?width=700&crop=2:1";
        // The membership's groupId "group_id" equals this group's id, so the member entry points
        // back to this group. Its role is ADMIN with ACCEPTED status.
        group.member = SampleFactory.createMembership();
        // new Random().nextInt(3) yields 0, 1 or 2, so this is the only field that can differ
        // between calls.
        group.unreadPublications = new Random().nextInt(3);
        return group;
    }


    /**
     * Returns a Post with one attachment of each of four types. Three of them pass a null title
     * and so are all titled "Profile print" by createAttachment.
     */
    public static Post createHistory() {
        Post h = new Post();
        h.id = "history_id";
        h.userId = "user_id";
        // Stored in seconds: 5 × 60 × 1000 = 300,000 ms is subtracted before dividing by 1000, so
        // a clock reading of 900,000 ms gives 600. createNotification and createStorage store
        // milliseconds instead.
        h.createdAt = (System.currentTimeMillis() - 5 * 60 * 1000) / 1000;
        h.attachments = new ArrayList<>();
        h.attachments.add(createAttachment("Creality CR-10S", Attachment.AttachmentType.MODEL_PRINTER));
        h.attachments.add(createAttachment(null, Attachment.AttachmentType.MATERIAL));
        h.attachments.add(createAttachment(null, Attachment.AttachmentType.PRINTABLE_ITEM));
        h.attachments.add(createAttachment(null, Attachment.AttachmentType.PROFILE_PRINT));
        ArrayList<Media> media = new ArrayList<>();
        media.add(new Media("https://preview.free3d.com/img/2016/03/1688739995193444198/a76mkkwk-900.jpg", null, 900, 900, Media.MediaFormat.IMAGE));
        h.media = media;
        return h;
    }

    /**
     * Returns a liked PLA Filament with one like, one comment, minTemp 200 below maxTemp 220 and a
     * single IMAGE media entry.
     */
    public static Filament createMaterial() {
        Filament m = new Filament();
        m.id = "material_id";
        m.brand = createBrand();
        m.colorName = "Blue";
        m.colorHex = "#0000FF";
        // Taken from a second createBrand call, so brandId equals brand.collectionId ("brand_id"),
        // although the two Collection objects are different instances.
        m.brandId = createBrand().collectionId;
        m.commentsCount = 1;
        m.diameter = Filament.Diameter.D175;
        m.maxTemp = 220;
        m.minTemp = 200;
        m.title = "Blue magic";
        m.type = Filament.MaterialType.PLA;
        m.media = new ArrayList<>();
        m.iLikeIt = true;
        m.likesCount = 1;
        m.description = "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.";
        m.link = "https://studio.example";
        ArrayList<Media> media = new ArrayList<>();
        media.add(new Media("https://www.smartmaterials3d.com/2282-thickbox_default/fp-fireproof.jpg", null, 800, 800, Media.MediaFormat.IMAGE));
        m.media = media;
        return m;
    }

    /**
     * Only id is set after construction. The format is STL and both URL arguments are the same
     * string.
     */
    public static Media createMedia() {
        Media m = new Media("https://preview.free3d.com/img/2016/03/1688739995193444198/a76mkkwk-900.jpg", "https://preview.free3d.com/img/2016/03/1688739995193444198/a76mkkwk-900.jpg", 900, 900, Media.MediaFormat.STL);
        m.id = "media_id";
        return m;
    }

    /**
     * groupId "group_id" matches createGroup's id. The nested user is a fresh createUser instance.
     */
    public static GroupMember createMembership() {
        GroupMember m = new GroupMember();
        m.groupId = "group_id";
        m.status = GroupMember.MembershipStatus.ACCEPTED;
        m.role = GroupMember.MemberRole.ADMIN;
        m.user = SampleFactory.createUser();
        m.id = "member_id";
        m.createdAt = 0;
        return m;
    }

    /**
     * Returns a liked Publication2 with brand from createBrand, xSize, ySize and zSize of 300, 300
     * and 400, REPRAP gcode flavor and one STL media entry. Each call from createPrintableItem or
     * createUserPrinter embeds its own copy.
     */
    public static Publication2 createModelPrinter() {

        Publication2 modelPrinter = new Publication2();
        modelPrinter.id = "model_printer_id";
        modelPrinter.brand = createBrand();
        modelPrinter.liked = true;
        modelPrinter.likesCount = 1;
        modelPrinter.title = "Crality CR-10S";
        modelPrinter.xSize = 300;
        modelPrinter.ySize = 300;
        modelPrinter.zSize = 400;
        modelPrinter.gcodeFlavor = Printer.GcodeFlavor.REPRAP;

        ArrayList<Media> media = new ArrayList<>();
        media.add(new Media("https://static1.squarespace.com/static/509c281de4b0cd18c7335aab/t/5a84d7b2e4966b15dd931371/1518655411452/cr10+ov+2+-+1_result.jpg?format=1000w", null, 900, 900, Media.MediaFormat.STL));
        modelPrinter.media = media;
        return modelPrinter;
    }

    /**
     * createdAt is the raw System.currentTimeMillis() value in milliseconds. receiverId "user_id"
     * matches the sample user. The subtitle is set through setSubtitle rather than by direct field
     * assignment.
     */
    public static Notification createNotification() {
        Notification n = new Notification();
        n.createdAt = System.currentTimeMillis();
        n.title = "test_title";
        n.setSubtitle("test_subtile");
        n.imageUrl = "http://www.telam.com.ar/advf/imagenes/2017/05/5911aae5a4b3a_645x362.jpg";
        n.id = "notification_id";
        n.type = Notification.NotificationType.MEMBER_TYPE_MODIFIED;
        n.targetId = "target_id";
        n.read = false;
        n.receiverId = "user_id";

        return n;
    }

    /**
     * Returns a liked, PUBLIC Design2 owned by a fresh sample user, with basicParams from
     * createPrintSettings. It has three media entries, and only the VIDEO one passes a non-null
     * second URL. Design2 is also the type held by PrinterHolder and PrinterWrapper.
     */
    public static Design2 createPrintProfile() {
        Design2 printProfile = new Design2();
        printProfile.designId = "print_profile_id";
        printProfile.title = "Print profile title";
        printProfile.createdAt = 0;
        printProfile.description = "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.";
        printProfile.likesCount = 1;
        printProfile.iLikeIt = true;
        printProfile.privacy = PrintProfileVisibility.PUBLIC;
        printProfile.user = createUser();
        printProfile.slicer = Design2.Slicer.SLIC3R;
        printProfile.quality = Design2.Quality.HIGH;
        printProfile.basicParams = createPrintSettings();
        ArrayList<Media> mediaList = new ArrayList<>();
        mediaList.add(new Media("https://www.smartmaterials3d.com/2282-thickbox_default/fp-fireproof.jpg", null, 800, 800, Media.MediaFormat.IMAGE));
        mediaList.add(new Media("http://videocdn.bodybuilding.com/video/mp4/62000/62792m.mp4", "https://www.gambody.com//image/261/hello-groot-3d-model-6.jpg", 500, 980, Media.MediaFormat.VIDEO));
        mediaList.add(new Media("https://free3d.com/img/selections/2018-09.jpg", null, 435, 1305, Media.MediaFormat.IMAGE));
        printProfile.media = mediaList;
        return printProfile;
    }

    /**
     * fillPattern and supportPattern are left null, so anything reading this sample sees null for
     * both. firstLayerTemperature repeats temperature (205) and firstLayerBedTemperature repeats
     * bedTemperature (60).
     */
    public static Design2.BasicParams createPrintSettings() {
        Design2.BasicParams params = new Design2.BasicParams();
        params.layerHeight = 0.2f;
        params.filamentDiameter = 1.75f;
        params.fillDensity = 20f;
        params.fillPattern = null;
        params.nozzleDiameter = 0.2f;
        params.cooling = true;
        params.temperature = 205;
        params.bedTemperature = 60;
        params.disableFanFirstLayersCount = 2;
        params.firstLayerTemperature = 205;
        params.firstLayerBedTemperature = 60f;
        params.firstLayerHeight = 0.3f;
        params.firstLayerSpeedPercent = 60.5f;
        params.skirts = 3;
        params.supportsEnabled = true;
        params.supportBuildplateOnly = false;
        params.supportPattern = null;
        return params;
    }

    /**
     * Builds the most deeply nested sample. It has an owner user, one tag, a model printer with
     * its own brand and four titled attachments, one per type. It also has one Upload in stls from
     * createAlbum and two media entries, STL and VIDEO. raft and support are false, and resolution
     * and infill are 0.
     */
    public static Thing createPrintableItem() {
        Thing printableItem = new Thing();
        printableItem.thingId = "prinable_item_id";
        printableItem.title = "Printable item title";
        printableItem.createdAt = 0;
        printableItem.description = "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.";
        printableItem.owner = createUser();
        printableItem.media = new ArrayList<>();
        printableItem.liked = true;
        printableItem.likesCount = 1;
        printableItem.tags = new ArrayList<>();
        printableItem.tags.add(createTag());
        printableItem.privacy = ModelVisibility.PUBLIC;
        printableItem.license = Thing.License.CREATIVE_COMMONS_ATTRIBUTION;
        printableItem.modelPrinter = createModelPrinter();
        printableItem.raft = false;
        printableItem.support = false;
        printableItem.resolution = 0;
        printableItem.infill = 0;
        printableItem.attachments = new ArrayList<>();
        printableItem.attachments.add(createAttachment("Creality CR-10S", Attachment.AttachmentType.MODEL_PRINTER));
        printableItem.attachments.add(createAttachment("Material", Attachment.AttachmentType.MATERIAL));
        printableItem.attachments.add(createAttachment("Print profile", Attachment.AttachmentType.PROFILE_PRINT));
        printableItem.attachments.add(createAttachment("Printable item", Attachment.AttachmentType.PRINTABLE_ITEM));
        printableItem.stls = new ArrayList<>();
        printableItem.stls.add(createAlbum());
        ArrayList<Media> media = new ArrayList<>();
        media.add(new Media("https://preview.free3d.com/img/2016/03/1688739995193444198/a76mkkwk-900.jpg", null, 900, 900, Media.MediaFormat.STL));
        media.add(new Media("http://videocdn.bodybuilding.com/video/mp4/62000/62792m.mp4", "https://www.gambody.com//image/261/hello-groot-3d-model-6.jpg", 500, 980, Media.MediaFormat.VIDEO));
        printableItem.media = media;
        return printableItem;
    }

    /**
     * Returns a Comment holding a full sample group, including that group's random unread count
     * and admin membership, plus a separate sample user. The four attachments follow
     * createHistory's pattern, and there are three media entries: STL, VIDEO and IMAGE.
     */
    public static Comment createPublication() {
        Comment p = new Comment();
        p.commentId = "publication_id";
        p.text = "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.";
        p.liked = false;
        p.commentsCount = 2;
        p.group = createGroup();
        p.user = createUser();
        p.location = "Barcelona";
        p.likesCount = 0;
        p.attachments = new ArrayList<>();
        p.attachments.add(createAttachment("Creality CR-10S", Attachment.AttachmentType.MODEL_PRINTER));
        p.attachments.add(createAttachment(null, Attachment.AttachmentType.MATERIAL));
        p.attachments.add(createAttachment(null, Attachment.AttachmentType.PRINTABLE_ITEM));
        p.attachments.add(createAttachment(null, Attachment.AttachmentType.PROFILE_PRINT));
        ArrayList<Media> media = new ArrayList<>();
        media.add(new Media("https://preview.free3d.com/img/2016/03/1688739995193444198/a76mkkwk-900.jpg", null, 900, 900, Media.MediaFormat.STL));
        media.add(new Media("http://videocdn.bodybuilding.com/video/mp4/62000/62792m.mp4", "https://www.gambody.com//image/261/hello-groot-3d-model-6.jpg", 500, 980, Media.MediaFormat.VIDEO));
        media.add(new Media("https://free3d.com/img/selections/2018-09.jpg", null, 435, 1305, Media.MediaFormat.IMAGE));
        p.media = media;
        return p;

    }

    /**
     * Returns an editable Upload with one STL media entry. createPrintableItem uses it as the only
     * element of stls.
     */
    public static Upload createAlbum() {

        Upload a = new Upload();
        a.id = "id";
        a.title = "title";
        a.media = new ArrayList<>();
        a.media.add(new Media("https://preview.free3d.com/img/2016/03/1688739995193444198/a76mkkwk-900.jpg", "https://preview.free3d.com/img/2016/03/1688739995193444198/a76mkkwk-900.jpg", 900, 900, Media.MediaFormat.STL));
        a.editable = true;
        a.createdAt = 0;
        return a;
    }

    /**
     * planId "plan_id" equals createPricingPlan's id, linking each sample user's ACTIVE
     * subscription to that plan.
     */
    public static Subscription createSubscription() {
        Subscription s = new Subscription();
        s.planId = "plan_id";
        s.status = Subscription.SubscriptionStatus.ACTIVE;
        return s;
    }

    /**
     * status is left null, current and freeTrial are false, and expirationDate is 0.
     */
    public static Plan createPricingPlan() {
        Plan s = new Plan();
        s.id = "plan_id";
        s.title = "title";
        s.subtitle = "subtitle";
        s.currency = "eur";
        s.price = 299;
        s.period = 1;
        s.current = false;
        s.freeTrial = false;
        s.expirationDate = 0;
        s.status = null;
        return s;
    }

    /**
     * Returns a Summary that createPrintableItem uses as its single tag.
     */
    public static Summary createTag() {
        Summary tag = new Summary();
        tag.id = "tag_id";
        tag.title = "test_tag";
        return tag;
    }


    /**
     * media is null rather than an empty list, and createdAt is in milliseconds.
     */
    public static Publication createStorage() {

        Publication s = new Publication();
        s.title = "AwesomeObject";
        s.source = Publication.Source.CLOUD;
        s.createdAt = System.currentTimeMillis();
        s.media = null;
        return s;
    }

    /**
     * Each sample that needs a user calls this. As a result, all samples share the id "user_id"
     * but get separate instances, each with its own createSubscription result.
     */
    public static UserProfile createUser() {
        UserProfile user = new UserProfile();
        user.name = "Name";
        user.surname = "Surname";
        user.nick = "Nick";
        user.email = "a@a.com";
        user.emailVerified = true;
        user.id = "user_id";
        user.level = UserProfile.UserLevel.LEGENDARY;
        user.imageUrl = "http://www.telam.com.ar/advf/imagenes/2017/05/5911aae5a4b3a_645x362.jpg";
        user.badgesCount = 50;
        user.reputation = 1200000;
        user.followersCount = 530150;
        user.description = "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.";
        user.profilePrivacy = PrivacyLevel.PRIVATE;
        user.subscription = createSubscription();
        return user;
    }

    /**
     * xSize, ySize and zSize (300 each) are set separately from the embedded model printer, whose
     * zSize is 400. modelPrinterId matches that model printer's id.
     */
    public static Printer2 createUserPrinter() {
        Printer2 printer = new Printer2();
        printer.title = "My CR-10s";
        printer.id = "user_printer_id";
        printer.modelPrinterId = "model_printer_id";
        printer.modelPrinter = createModelPrinter();
        printer.xSize = 300;
        printer.ySize = 300;
        printer.zSize = 300;
        return printer;
    }

    /**
     * Returns a GOLD Badge with a fixed id, title and description.
     */
    public static Badge createBadge() {
        Badge b = new Badge();
        b.badgeId = "badge_id";
        b.title = "title";
        b.description = "desciption";
        b.level = Badge.BadgeLevel.GOLD;
        return b;
    }
}
